package unnamed;

public final class NamedResource extends ResourceRequest
{
	/**
	 * The parent receives resource kind 0, with the language and ids unchanged.
	 */
	public NamedResource(final int storeType, String language, final int[] langIds)
	{
		// llamar al constructor de la clase padre
		super(storeType, 0, language, langIds);
	}
}

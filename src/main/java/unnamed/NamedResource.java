package unnamed;

public final class NamedResource extends ResourceRequest
{
	/**
	 * The parent receives resource kind 0, with the resource id and language ids unchanged.
	 */
	public NamedResource(final int category, String resourceId, final int[] langIds)
	{
		// llamar al constructor de la clase padre
		super(category, 0, resourceId, langIds);
	}
}

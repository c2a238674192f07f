package unnamed;

import com.obvidor.mastermold.ModuleManager;

public class ResourceRequest {
	private int category;
	protected int resourceType;
	protected String resourceId;
	protected int[] languageIds;

	public ResourceRequest(int category, int resourceType, String resourceId, int[] languageIds) {
		this.category = category;
		this.resourceType = resourceType;
		this.resourceId = resourceId;
		this.languageIds = languageIds;
	}

	/**
	 * storageType is passed on as the obtainResource mode and dimensions as its params. A language
	 * of -1 passes unchanged; any other language is kept only if it appears in languageIds,
	 * otherwise languageIds[0] is used, and with no languageIds the first ModuleManager language id.
	 */
	public ResourceStore load(int storageType, int language, int[] dimensions) {
		if(language != -1) {
			if(this.languageIds != null) {
				int chosen = this.languageIds[0];

				for(int index = 0; index < this.languageIds.length; ++index) {
					if(language == this.languageIds[index]) {
						chosen = language;
						break;
					}
				}

				language = chosen;
			} else {
				language = ModuleManager.getLanguageIds()[0];
			}
		}

		return MediaResourceStore.obtainResource(this, storageType, language, dimensions);
	}

	public final String getResourceId() {
		return this.resourceId;
	}

	public final int getCategory() {
		return this.category;
	}

	public final int getResourceType() {
		return this.resourceType;
	}
}

package unnamed;

import com.obvidor.mastermold.ModuleManager;

public class ResourceRequest {
	private int category;
	protected int resourceType;
	protected String resourceId;
	protected int[] params;

	public ResourceRequest(int category, int resourceType, String resourceId, int[] params) {
		this.category = category;
		this.resourceType = resourceType;
		this.resourceId = resourceId;
		this.params = params;
	}

	/**
	 * storageType is passed on as the obtainResource mode and resolution as its params. An idiom
	 * of -1 passes unchanged; any other idiom is kept only if it appears in params, otherwise
	 * params[0] is used, and with no params the first ModuleManager language id.
	 */
	public ResourceStore load(int storageType, int idiom, int[] resolution) {
		if(idiom != -1) {
			if(this.params != null) {
				int chosen = this.params[0];

				for(int index = 0; index < this.params.length; ++index) {
					if(idiom == this.params[index]) {
						chosen = idiom;
						break;
					}
				}

				idiom = chosen;
			} else {
				idiom = ModuleManager.getLanguageIds()[0];
			}
		}

		return MediaResourceStore.obtainResource(this, storageType, idiom, resolution);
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

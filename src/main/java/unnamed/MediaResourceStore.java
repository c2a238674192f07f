/*
 * Keeps in static memory, for each of seven categories, an index of resources held in RMS records,
 * as five parallel arrays where one position across all five (id, language, parameter list, record
 * key, version) describes one record. loadIndices fills these arrays from the MM_CONFIG store and
 * reset empties them. obtainResource looks a resource up in them and adds new entries to pick a
 * jar, RMS or HTTP store. removeModuleRecords and updateRecord edit them, and saveIndices writes
 * back only the categories flagged in indexDirty. Until loadIndices or reset has run the arrays
 * are null: obtainResource in mode 0 then serves every read from jar paths, while the other index
 * methods throw.
 */
package unnamed;

import com.obvidor.mastermold.Debug;
import com.obvidor.mastermold.ModuleManager;
import com.obvidor.mastermold.ServerConfig;

import java.io.IOException;

public final class MediaResourceStore {
	
	/**
	 * Record ids in MM_CONFIG under which each category's index is stored, one per category. The
	 * length of this table sets how many categories loadIndices, saveIndices and reset handle.
	 */
	private static final int[] resourceTypeCodes = {6, 7, 8, 9, 10, 11, 12};
	/**
	 * Indexed by resource type in buildPath and paired with pathSuffixes at the same index.
	 */
	private static final String[] pathPrefixes = {
		"/xml/", "/img/", "/img/", "/mov/"};
	private static final String[] pathSuffixes = {
		".bxm", ".png", ".png", ".3gp"};
	/**
	 * Record key given to entries added in mode 1. obtainResource reads it but never advances it;
	 * only setCounters changes it.
	 */
	private static int nextRecordId;
	/**
	 * Version given to the next entry added in mode 1; it is advanced by one for each entry added.
	 */
	private static int nextSlot;
	private static String[][] resourceIds = new String[7][];
	private static int[][] resourceLanguages = new int[7][];
	private static int[][][] resourceParams = new int[7][][];
	private static String[][] resourceKeys = new String[7][];
	private static int[][] resourceVersions = new int[7][];
	/**
	 * Set whenever a category's arrays change; cleared for all categories only after a successful
	 * saveIndices.
	 */
	private static boolean[] indexDirty = new boolean[7];

	static {
		// Nombres de los índices, en el orden de resourceTypeCodes
		String[] indexNames = {"indice_sistema", "indice_estructura_modulo", "indice_contenido_modulo",
				"indice_imagen", "indice_video", "indice_audio", "indice_imagen_multiple"};
	}
	
	/**
	 * Returns a fresh array, so callers can persist both counters and later restore them with
	 * setCounters.
	 */
	public static final int[] getCounters() {
		return new int[]{nextRecordId, nextSlot};
	}

	public static final void setCounters(int recordId, int slot) {
		nextRecordId = recordId;
		nextSlot = slot;
	}

	/**
	 * Borra del índice 1 todos los registros referentes al módulo
	 * identificado por el ID.
	 * @param moduleId el ID del módulo
	 */
	public static final void removeModuleRecords(String moduleId) {
		// On a match the entry is removed from all five arrays by copying around it, and index is
		// stepped back so that the entry shifted into this slot is checked too. For example, with
		// ids {A, M, M}, removing M deletes position 1 twice and leaves {A}.
		for(int index = 0; index < resourceIds[1].length; ++index) {
			if(resourceIds[1][index].equals(moduleId)) {
				// The RMS record is deleted first, using the key and version stored at the same
				// position.
				RmsStore.deleteRecord(resourceKeys[1][index],
						resourceVersions[1][index]);
				String[] ids = new String[resourceIds[1].length - 1];
				System.arraycopy(resourceIds[1], 0, ids, 0, index);
				if(index < resourceIds[1].length - 1) {
					System.arraycopy(resourceIds[1], index + 1, ids, index,
							resourceIds[1].length - index - 1);
				}

				resourceIds[1] = ids;
				int[] languages = new int[resourceLanguages[1].length - 1];
				System.arraycopy(resourceLanguages[1], 0, languages, 0, index);
				if(index < resourceLanguages[1].length - 1) {
					System.arraycopy(resourceLanguages[1], index + 1, languages, index,
							resourceLanguages[1].length - index - 1);
				}

				resourceLanguages[1] = languages;
				int[][] paramLists = new int[resourceParams[1].length - 1][];
				System.arraycopy(resourceParams[1], 0, paramLists, 0, index);
				if(index < resourceParams[1].length - 1) {
					System.arraycopy(resourceParams[1], index + 1, paramLists, index,
							resourceParams[1].length - index - 1);
				}

				resourceParams[1] = paramLists;
				String[] keys = new String[resourceKeys[1].length - 1];
				System.arraycopy(resourceKeys[1], 0, keys, 0, index);
				if(index < resourceKeys[1].length - 1) {
					System.arraycopy(resourceKeys[1], index + 1, keys, index,
							resourceKeys[1].length - index - 1);
				}

				resourceKeys[1] = keys;
				int[] versions = new int[resourceVersions[1].length - 1];
				System.arraycopy(resourceVersions[1], 0, versions, 0, index);
				if(index < resourceVersions[1].length - 1) {
					System.arraycopy(resourceVersions[1], index + 1, versions, index,
							resourceVersions[1].length - index - 1);
				}

				resourceVersions[1] = versions;
				// Only the in-memory index changes here; the removal persists only after
				// saveIndices runs.
				indexDirty[1] = true;
				--index;
			}
		}

		Debug.logMessage(5,
				"GestorAlmacenes.borrarRecordsDelModulo(): borrados los records que " + "almacenaban el modulo con id="
						+ moduleId);
	}

	public static final ResourceStore obtainResource(ResourceRequest request, int mode, int lang, int[] params) {
		return obtainResource(request, request.getResourceId(), mode, lang, params);
	}

	public static final ResourceStore obtainResource(ResourceRequest request, String resourceId, int mode, int lang,
			int[] params) {
		return obtainResource(request, resourceId, mode, lang, params, true);
	}

	/**
	 * Mode 0 reads, mode 1 writes to RMS, and modes 2 and 3 go over HTTP. Checked exceptions from
	 * the stores, and the IOException for any other mode, reach the caller undeclared through
	 * sneakyThrow. The request category selects the index, and its resource type selects the path
	 * and URL tables.
	 */
	public static final ResourceStore obtainResource(ResourceRequest request, String resourceId, int mode, int lang,
			int[] params, boolean open) {
		try {
			int category = request.getCategory();
			int type = request.getResourceType();
			ResourceStore store;
			switch(mode) {
				case 0:
					// While category 0 is unloaded, every read is served from the jar path without
					// consulting the index.
					if(resourceIds[0] == null) {
						store = new JarStore(type,
								buildPath(type, resourceId, lang, params));
					} else {
						// Indexed resources are read from RMS. Other resources come from the jar
						// when the built path exists as a class resource, and otherwise over HTTP.
						int index = findRecordIndex(resourceId, category, lang, params);
						if(index < 0) {
							String path = buildPath(type, resourceId, lang, params);
							boolean inJar = MediaResourceStore.class.getResourceAsStream(path) != null;
							if(inJar) {
								store = new JarStore(type, path);
							} else {
								store = new HttpStore(type,
										buildUrl(type, resourceId, lang, params));
							}
						} else {
							store = new RmsStore(type, resourceKeys[category][index],
									resourceVersions[category][index]);
						}
					}
					if(open) {
						store.open(mode);
					}
					break;
				case 1:
					int found;
					if((found = findRecordIndex(resourceId, category, lang, params)) < 0) {
						// Añade una nueva entrada al índice de la categoría
						String key = String.valueOf(nextRecordId);
						// The new entry takes key nextRecordId and version nextSlot, and only
						// nextSlot advances. Entries added between setCounters calls therefore
						// share a key and differ only by version.
						int slot = nextSlot;
						int length = resourceIds[category].length;
						String[] ids = new String[length + 1];
						System.arraycopy(resourceIds[category], 0, ids, 0, length);
						ids[length] = resourceId;
						resourceIds[category] = ids;
						int[] languages = new int[length + 1];
						System.arraycopy(resourceLanguages[category], 0, languages, 0, length);
						languages[length] = lang;
						resourceLanguages[category] = languages;
						int[][] paramLists = new int[length + 1][];
						System.arraycopy(resourceParams[category], 0, paramLists, 0, length);
						// The parameters are copied, so later changes to the caller's array cannot
						// alter the stored entry. A null list stays null, and findRecordIndex
						// matches it only against null.
						if(params != null) {
							paramLists[length] = new int[params.length];
							System.arraycopy(params, 0, paramLists[length], 0, params.length);
						}
						resourceParams[category] = paramLists;
						String[] keys = new String[length + 1];
						System.arraycopy(resourceKeys[category], 0, keys, 0, length);
						keys[length] = key;
						resourceKeys[category] = keys;
						int[] versions = new int[length + 1];
						System.arraycopy(resourceVersions[category], 0, versions, 0, length);
						versions[length] = slot;
						resourceVersions[category] = versions;
						indexDirty[category] = true;

						store = new RmsStore(type, String.valueOf(nextRecordId), nextSlot);
						++nextSlot;
					} else {
						// An existing entry is reopened for writing with its stored key and
						// version instead of a new slot.
						store = new RmsStore(type, resourceKeys[category][found],
								resourceVersions[category][found]);
					}

					if(open) {
						store.open(1);
					}
					break;
				case 2:
				case 3:
					store = new HttpStore(type, buildUrl(type, resourceId, lang, params));
					if(open) {
						store.open(mode);
					}
					break;
				default:
					throw new IOException("Almacen.getAlmacen ha recibido un modo inválido: " + mode);
			}

			return store;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Empties every category and marks them all dirty, so the next saveIndices writes a count of
	 * zero for each one.
	 */
	public static final void reset() {
		for(int type = 0; type < resourceTypeCodes.length; ++type) {
			resourceIds[type] = new String[0];
			resourceLanguages[type] = new int[0];
			resourceParams[type] = new int[0][];
			resourceKeys[type] = new String[0];
			resourceVersions[type] = new int[0];
			indexDirty[type] = true;
		}
	}

	public static final void loadIndices() {
		try {
			if(false) {
				throw new IOException();
			} else {
				for(int j = 0; j < resourceTypeCodes.length; j++) {
					RmsStore rmsStore = new RmsStore(0, "MM_CONFIG",
							resourceTypeCodes[j]);
					rmsStore.open(0);
					// Layout per category: a count, then for each record its id, language,
					// parameter string, key and version. This is the order saveIndices writes, so
					// both methods must change together.
					int count = rmsStore.readInt();
					resourceIds[j] = new String[count];
					resourceLanguages[j] = new int[count];
					resourceParams[j] = new int[count][];
					resourceKeys[j] = new String[count];
					resourceVersions[j] = new int[count];

					for(int record = 0; record < count; record++) {
						resourceIds[j][record] = rmsStore.readString();
						resourceLanguages[j][record] = rmsStore.readInt();
						/**
						 * Parameters are stored as a string and parsed back by
						 * ModuleManager.parseIntList.
						 */
						resourceParams[j][record] = ModuleManager.parseIntList(rmsStore.readString());
						resourceKeys[j][record] = rmsStore.readString();
						resourceVersions[j][record] = rmsStore.readInt();
					}

					rmsStore.close();
				}

				return;
			}
		} catch (IOException e) {
			// On failure, categories already read keep their new arrays, and the category being
			// read may be left with null entries.
			Debug.logMessage(3, "Recurso.cargarIndices(): " + e);
			Debug.logException(3, e);
		}
	}

	public static final void saveIndices() {
		boolean dirty = false;

		int j;
		// If no category is dirty, no store is opened at all.
		for(j = 0; j < resourceTypeCodes.length; ++j) {
			if(indexDirty[j]) {
				dirty = true;
				break;
			}
		}

		if(dirty) {
			try {
				if(false) {
					throw new IOException();
				} else {
					for(j = 0; j < resourceTypeCodes.length; ++j) {
						RmsStore rmsStore;
						if(indexDirty[j]) {
							rmsStore = new RmsStore(0, "MM_CONFIG",
									resourceTypeCodes[j]);
							rmsStore.open(1);
							int count;
							// A category that was never loaded or reset is saved with a count of
							// 0.
							if(resourceIds[j] == null) {
								count = 0;
							} else {
								count = resourceIds[j].length;
							}

							rmsStore.writeInt(count);

							for(int record = 0; record < count; ++record) {
								rmsStore.writeString(resourceIds[j][record]);
								rmsStore.writeInt(resourceLanguages[j][record]);
								rmsStore.writeIntArray(resourceParams[j][record]);
								rmsStore.writeString(resourceKeys[j][record]);
								rmsStore.writeInt(resourceVersions[j][record]);
							}

							rmsStore.close();
						}
					}

					// Flags are cleared only after every dirty category has been written. If a
					// write throws, they stay set, and a later call writes all dirty categories
					// again.
					indexDirty = new boolean[]{
							false, false, false, false, false, false, false};
					return;
				}
			} catch (IOException e) {
				Debug.logMessage(3, "Recurso.guardarIndices(): " + e);
				Debug.logException(3, e);
			}
		}

	}

	public static final int findRecordIndex(String resourceId, int category, int lang, int[] params) {
		int result = -1;

		// Returns the first entry whose id and language match and whose parameter list equals
		// params element by element. A null list matches only null, and an empty params matches an
		// empty stored list.
		for(int index = 0; index < resourceIds[category].length; ++index) {
			if(resourceIds[category][index].equals(resourceId) && resourceLanguages[category][index] == lang) {
				if(resourceParams[category][index] == null && params == null) {
					result = index;
					break;
				}

				if(resourceParams[category][index] != null && params != null
						&& resourceParams[category][index].length == params.length) {
					int position;
					// The loop stops at the last element at the latest, leaving the final
					// comparison to the check below. For example, stored {2, 3} against {2, 4}
					// stops at position 1, and since 3 differs from 4 there is no match.
					for(position = 0; position < params.length - 1
							&& resourceParams[category][index][position] == params[position]; ++position) {
						;
					}

					if(params.length == 0 || resourceParams[category][index][position] == params[position]) {
						result = index;
						break;
					}
				}
			}
		}

		return result;
	}

	public static final void updateRecord(String oldKey, int oldVersion, String newKey, int newVersion) {
		boolean updated = false;

		// Only the first entry, across all categories, that has both the old key and the old
		// version is changed.
		for(int category = 0; category < 7; ++category) {
			for(int index = 0; index < resourceKeys[category].length; ++index) {
				if(oldKey.equals(resourceKeys[category][index]) && oldVersion == resourceVersions[category][index]) {
					resourceKeys[category][index] = newKey;
					resourceVersions[category][index] = newVersion;
					indexDirty[category] = true;
					updated = true;
					break;
				}
			}

			if(updated) {
				break;
			}
		}

	}

	public static final String buildPath(int type, String resourceId, int lang, int[] params) {
		String path = pathPrefixes[type];
		// A language folder is added only for types other than 1, 2 and 3, and only when lang is
		// not -1. For example, type 0, lang 2, id menu and params {1, 4} give /xml/2/menu_1_4.bxm,
		// while type 1 with id logo gives /img/logo.png whatever the language.
		if(lang != -1 && type != 1 && type != 3 && type != 2) {
			path = path + lang + "/";
		}

		path = path + resourceId;
		if(params != null) {
			for(int index = 0; index < params.length; ++index) {
				path = path + "_" + params[index];
			}
		}

		return path + pathSuffixes[type];
	}

	public static final String buildUrl(int type, String resourceId, int lang, int[] params) {
		String url = ServerConfig.resourceUrl + "?app=" + ModuleManager.getConfigId() + "&tipo=" + type
				+ "&id_res=" + resourceId + "&lang=" + lang + "&ver_mm=" + ModuleManager.getLatestVersion();
		// Type 2 reads params[0] and params[1] as row and column, so its params need at least two
		// entries.
		if(type == 2) {
			url = url + "&row=" + params[0] + "&col=" + params[1];
		}

		return url;
	}

	// Relanza la excepción sin necesidad de declararla
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is to an erased type parameter, so the original exception is thrown unchanged.
		// The declared return type only lets callers write throw sneakyThrow(thrown).
		throw (T) thrown;
	}
}

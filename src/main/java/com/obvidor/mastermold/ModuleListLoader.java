/*
 * Fills one slot of the manager's parallel module tables from a module list and reports progress
 * and the outcome to the given listener under requestId. listType both picks the source and
 * indexes every table: 0 and 2 load the named list with modes 0 and 2, while 1 and 3 open the
 * MM_CONFIG RmsStore with 3 or 4. Every failure becomes an error event, and the store is closed
 * either way.
 */
package com.obvidor.mastermold;

import java.io.IOException;

import unnamed.EventListener;
import unnamed.NamedResource;
import unnamed.ResourceStore;
import unnamed.RmsStore;

final class ModuleListLoader implements Runnable {
	private EventListener listener;
	private int requestId;
	private int listType;

	public ModuleListLoader(EventListener listener, int requestId, int listType) {
		this.listener  = listener;
		this.requestId = requestId;
		this.listType  = listType;
	} // Fin constructor ModuleListLoader

	public final void run() {
		//	Esta función carga una lista de módulos y la pone en los array correspondientes.

		ResourceStore resource = null;

		try {
			int count;

			//	Antes de cargar se establece el progreso en un 0%
			listener.onValue(requestId, 0);

			// A listType outside 0 to 3 leaves resource null, so the readInt below throws and the
			// general catch reports system text 60.
			switch (listType) {
			case 0:
				resource = new NamedResource(0, "modulos_disponibles", null).load(0, -1, null);
			break;
			case 1:
				resource = new RmsStore(0, "MM_CONFIG", 3);
				resource.open(0);
			break;
			case 2:
				resource = new NamedResource(0, "modulos_disponibles", null).load(2, -1, null);
			break;
			case 3:
				resource = new RmsStore(0, "MM_CONFIG", 4);
				resource.open(0);
			break;
			}

			listener.onValue(requestId, 10);
			// All seven tables for this listType are replaced before any entry is read, so a
			// failed read leaves them at the new size, with defaults from the failing entry on.
			ModuleManager.getModuleIds()[listType]			= new int[count = resource.readInt()];
			ModuleManager.getModuleTypes()[listType]		= new int[count];
			ModuleManager.getModuleParentIds()[listType]			= new int[count];
			ModuleManager.getModuleNames()[listType]			= new String[count];
			ModuleManager.getModuleLanguages()[listType]			= new int[count][];
			ModuleManager.getModuleLanguageVersions()[listType]  = new int[count][];
			ModuleManager.getModuleLanguageFlags()[listType]		= new int[count][];

			//	Es necesario controlar los eventos para actualizar el progreso
			for (int index = 0; index < count; index++) {
				ModuleManager.getModuleIds()[listType][index]		   = resource.readInt();
				ModuleManager.getModuleTypes()[listType][index]	   = resource.readInt();
				String parentId										   = resource.readString();
				// An empty parent id is stored as -1; a non-numeric one throws
				// NumberFormatException, which is not caught here.
				ModuleManager.getModuleParentIds()[listType][index]	   = (parentId.length() > 0) ? Integer.parseInt(parentId) : -1;
				ModuleManager.getModuleNames()[listType][index]		   = resource.readString();
				ModuleManager.getModuleLanguages()[listType][index]		   = ModuleManager.parseIntList(resource.readString());
				ModuleManager.getModuleLanguageVersions()[listType][index]  = ModuleManager.parseIntList(resource.readString());
				ModuleManager.getModuleLanguageFlags()[listType][index]	   = ModuleManager.parseIntList(resource.readString());

				// Entries map onto 10 to 90 percent: with count 4 the values are 10, 30, 50 and 70
				// before the final 100; with count 0 the loop never runs, so nothing is divided.
				listener.onValue(requestId, 10 + (index * 80 / count));
			} // Fin for

			listener.onValue(requestId, 100);
			listener.onEvent(requestId, false, null);
		} catch (SecurityException ex) {
			// This catch comes first so a SecurityException gets the permission message instead of
			// the general one below.
			listener.onEvent(requestId, true, "Es indispensable que le dé permiso a la aplicación para conectarse a Internet si quiere actualizarla.\n\nSi su dispositivo móvil no le vuelve a pedir permiso necesita reiniciar la aplicación.");
			Debug.logMessage(1, "CargarListaModulosDisponibles.run: Error de seguridad, el usuario no le ha dado permisos a la aplicación para establecer la conexión HTTP.");
			Debug.logException(1, ex);
		} catch (Exception ex) {
			listener.onEvent(requestId, true, ModuleManager.getSystemText(60));
			Debug.logMessage(1, "CargarListaModulosDisponibles.run: Error de entrada/salida.");
			Debug.logException(1, ex);
		} finally {
			// Runs on success and failure alike; a close error is only logged, so the event
			// already sent stands.
			if (resource != null) {
				try {
					resource.close();
				} catch (Exception ex) {
					Debug.logMessage(1, "CargarListaModulosDisponibles.run: Error al cerrar el almacen.");
					Debug.logException(1, ex);
				}
			}
		}
	} // Fin run()
} // Fin class ModuleListLoader

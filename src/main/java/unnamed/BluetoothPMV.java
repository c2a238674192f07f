package unnamed;

import com.obvidor.mastermold.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

/**
 * Implementa la comunicación con el panel a través de Bluetooth con el perfil SPP.
 */
public final class BluetoothPMV implements DiscoveryListener {

	/** UUIDs de los servicios solicitados en la búsqueda de servicios. */
	private static final UUID[] serialPortUuids = { new UUID("1101", true) };

	/** Código de los atributos solicitados en la búsqueda de servicios. */
	private static final int[] attributeIds = { 0x0100 };

	/**
	 * Receives onPanelSearchResponse for nearby-mode results. The saved-panel restart in
	 * inquiryCompleted replaces it with null.
	 */
	private static NearbyPanelScreen panelListener;

	/**
	 * Blocks a second inquiry while one is active. It is cleared when the inquiry fails to start,
	 * when no device is found, when the service search completes, or by cancelSearch when no agent
	 * exists yet.
	 */
	private static boolean searchRunning;

	/** Vector con el nombre de los paneles encontrados durante la búsqueda. */
	private static Vector foundPanelNames = new Vector();

	/** Listener que implementa el descubrimiento de servicios en el dispositivo. */
	private static BluetoothPMV inquiryListener;

	/** Agente que gestiona la búsqueda de dispositivos y servicios. */
	private static DiscoveryAgent discoveryAgent;

	/** Dispositivo con el panel cercano encontrado, o último dispositivo encontrado. */
	private static RemoteDevice foundDevice;

	/** Código de la transacción para la búsqueda de servicios. */
	private static int serviceSearchId;

	/** URL para la conexión al panel. */
	private static String connectionUrl;

	/**
	 * Conexión desde el teléfono al panel a través de Bluetooth. Con esta conexión se lee y se escribe la información utilizando
	 * los objetos {@link #inputStream} y {@link #outputStream}.
	 */
	private static StreamConnection connection;

	/** Objeto para recibir información desde el panel a través de Bluetooth. */
	private static InputStream inputStream;

	/** Objeto para enviar información hacia el panel a través de Bluetooth. */
	private static OutputStream outputStream;

	/** Indica si la búsqueda o los comandos actuales han sido cancelados. */
	private static boolean cancelled;

	/**
	 * Busca en los paneles cercanos si existe alguno accesible para conexión Bluetooth con el dispositivo.
	 * 
	 * @param listener
	 *            Interfaz para notificar los resultados de la búsqueda.
	 * @param nearby
	 *            <code>true</code>: búsqueda de un panel cercano. <code>false</code>: búsqueda de los paneles guardados.
	 */
	public static void startSearch(final NearbyPanelScreen listener, final boolean nearby) {

		// Listener, mode and cancel flag are replaced even if a search is already running, so a
		// running search reports to the newest caller in the newest mode.
		panelListener = listener;
		nearbyMode = nearby;
		cancelled = false;
		Debug.logMessage(3, "BluetoothPMV.buscarPanelCercano(): busquedaIniciada="
																				 + searchRunning);

		if (!searchRunning) {

			searchRunning = true;

			// One listener instance is reused for every inquiry and service search, so
			// cancelInquiry receives the same object that started the inquiry.
			if (inquiryListener == null) {

				inquiryListener = new BluetoothPMV();

			}

			// Inicia la búsqueda de dispositivos Bluetooth cercanos.
			// Al encontrar un dispositivo Bluetooth se llama a deviceDiscovered();
			// al terminar la búsqueda de dispositivos se llama a inquiryCompleted().
			// Entonces se inicia la búsqueda de servicios pasándole los parámetros de inicialización.
			// Al encontrar un servicio se llama a servicesDiscovered();
			// al terminar la búsqueda de servicios se llama a serviceSearchCompleted();
			foundDevice = null;
			// Reset so a device or URL from an earlier search is never reported as found by this
			// one.
			connectionUrl = null;

			try {

				discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
				discoveryAgent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);

			} catch (Exception exception) {

				Debug.logMessage(1, "BluetoothPMV.buscarPanelCercano(): error al iniciar la búsqueda de dispositivos.");
				Debug.logException(1, exception);

				// Cleared so a later call can try again; a nearby search passes the failure to its caller.
				searchRunning = false;

				if (nearby) {

					throw new RuntimeException(exception.toString());

				} // if (nearby)

			}

		}

	}

	// Este método se llama al encontrar un dispositivo Bluetooth.
	public final void deviceDiscovered(final RemoteDevice rd, final DeviceClass dc) {

		String remoteName = null;

		try {

			// With false the stack may return a cached name instead of asking the device. Devices
			// with a null name are ignored.
			remoteName = rd.getFriendlyName(false);

			Debug.logMessage(3, "BluetoothPMV.deviceDiscovered(): friendlyName=" + remoteName
																					 + " MAC=" + rd.getBluetoothAddress());

			if (remoteName != null) {

				if (nearbyMode) {

					// Búsqueda de un panel cercano, se guarda el primer panel cercano que se encuentra y se cancela la búsqueda.
					if (remoteName.toLowerCase().startsWith("pmv")) {

						// Nearby mode takes the first device whose name starts with "pmv" in any
						// letter case and stops the inquiry. inquiryCompleted still runs
						// afterwards and starts the service search on this device.
						foundDevice = rd;
						discoveryAgent.cancelInquiry(inquiryListener);

					} // if (remoteName.toLowerCase().startsWith("pmv"))

				} else { // if (nearbyMode)

					// Búsqueda de todos los paneles guardados, se guarda el nombre de cada panel guardado que se encuentra.
					final Route[] favList = Favorites.getAll();

					// Saved-panel mode needs an exact, case-sensitive match of "pmv" followed by a
					// saved route's URL. The inquiry is not cancelled, so every device in range is
					// checked, but once this search has a panel to pulse the others are left for
					// later searches.
					for (int i = 0; i < favList.length; i++) {

						if (favList[i].getUrl() != null) {

							if (foundDevice == null && remoteName.equals("pmv"	+ favList[i].getUrl())) {

								// Panel encontrado.
								if (foundPanelNames.size() <= 0) {

									// Se añade el primero.
									foundPanelNames.addElement(remoteName);
									foundDevice = rd;

								} else {

									// Se añade si no lo había encontrado antes.
									int count = 0;

									// Stops one short of the end so the comparison after the loop
									// covers the last element. A name is added only if no stored
									// entry equals it.
									while ((count < foundPanelNames.size() - 1) && (!remoteName.equals(foundPanelNames.elementAt(count)))) {

										count++;

									}

									if (!remoteName.equals(foundPanelNames.elementAt(count))) {

										foundPanelNames.addElement(remoteName);
										// Only this device gets a service search.
										foundDevice = rd;

									} // if (!remoteName.equals(foundPanelNames.elementAt(count)))

								} // if (foundPanelNames.size() <= 0)

								// A device matches at most one saved panel.
								break;

							} // if (remoteName.equals("pmv" + favList[i].getUrl()))

						} // if (favList[i].getUrl() != null)

					} // for (int i = 0; i < favList.length; i++)

				} // if (nearbyMode)

			} // if (remoteName != null)

		} catch (Exception exception) {

			Debug.logMessage(1, "BluetoothPMV.deviceDiscovered(): error al obtener el nombre del dispositivo "
																		+ rd.getBluetoothAddress());
			Debug.logException(1, exception);

		}

	}

	// Este método se llama cuando se terminan de encontrar dispositivos Bluetooth.
	public final void inquiryCompleted(final int discType) {

		Debug.logMessage(3, "inquiryCompleted btPMV=" + foundDevice);

		// A cancelled search reports nothing, and is cleared so it does not block the next startSearch.
		if (cancelled) {

			searchRunning = false;
			return;

		} // if (cancelled)

		if (foundDevice == null) {

			searchRunning = false;

			if (nearbyMode) {

				panelListener.onPanelSearchResponse(false);

			} else {

				// With no saved panel in range a new inquiry starts at once, so saved-panel mode
				// keeps searching until a panel appears or the search is cancelled.
				startSearch(null, false);

			} // if (nearbyMode)

			return;

		} // if (foundDevice == null)

		try {

			// The id is kept so servicesDiscovered and cancelSearch can stop this search.
			serviceSearchId = discoveryAgent.searchServices(attributeIds, serialPortUuids, foundDevice, inquiryListener);

		} catch (Exception exception) {

			Debug.logMessage(1, "BluetoothPMV.inquiryCompleted(): error al iniciar la búsqueda de servicios.");
			Debug.logException(1, exception);

			searchRunning = false;

			if (nearbyMode) {

				panelListener.onPanelSearchResponse(false);

			} else {

				startSearch(null, false);

			} // if (nearbyMode)

		}

	}

	// Este método se llama cuando se encuentran servicios.
	// Si se encuentra un servicio se guarda su URL y se termina la búsqueda.
	public final void servicesDiscovered(final int transID, final ServiceRecord[] servRecord) {

		// The first record that yields a URL wins; later records in the same batch are ignored.
		for (int i = 0; i < servRecord.length; i++) {

			if (servRecord[i] != null) {

				final String url = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

				if (url != null) {

					connectionUrl = url;
					break;

				} // if (url != null)

			} // if (servRecord[i] != null)

		}

		if (connectionUrl != null ) {

			// Stopping the search still ends in serviceSearchCompleted, which reports the result.
			discoveryAgent.cancelServiceSearch(serviceSearchId);

		} // if (connectionUrl != null)

	}

	// Este método se llama al terminar la búsqueda de servicios.
	public final void serviceSearchCompleted(final int transID, final int respCode) {

		// Cleared before the cancel check so a cancelled search does not block the next
		// startSearch.
		searchRunning = false;

		if (cancelled) {

			return;

		}

		if (nearbyMode) {

			panelListener.onPanelSearchResponse(connectionUrl != null);

		} else {

			// Saved-panel mode goes straight to the audio task, without a listener, whether or not
			// a URL was found.
			activateAudio(null);

		} // if (nearbyMode)

	}

	/** Cancela la búsqueda de paneles. */
	public static void cancelSearch() {

		// Set first so the inquiryCompleted and serviceSearchCompleted calls caused by the
		// cancellation return without reporting.
		cancelled = true;

		if (discoveryAgent != null) {

			discoveryAgent.cancelInquiry(inquiryListener);
			// Both are cancelled because either phase may be running.
			discoveryAgent.cancelServiceSearch(serviceSearchId);

		} else {

			searchRunning = false;

		}

	}

	/**
	 * Inicia en un hilo nuevo la tarea {@link BluetoothTextFetcher}.
	 * 
	 * @param listener
	 *            Interfaz para notificar el resultado.
	 */
	public static void requestArrivalEstimates(final NearbyPanelScreen listener) {

		// Cleared so an earlier cancellation does not stop this task. The task runs on its own
		// thread so the caller is not blocked by Bluetooth I/O.
		cancelled = false;

		final Thread t = new Thread(new BluetoothTextFetcher(listener));
		t.start();

	}

	/**
	 * Inicia en un hilo nuevo la tarea {@link BluetoothAudioTask}.
	 * 
	 * @param listener
	 *            Interfaz para notificar el resultado.
	 */
	public static void activateAudio(final NearbyPanelScreen listener) {

		// Same rule as requestArrivalEstimates: clear the flag, then run the task on its own thread.
		cancelled = false;

		final Thread t = new Thread(new BluetoothAudioTask(listener));
		t.start();

	}

	/** Cancela la transferencia de datos con el panel. */
	public static void cancelCommands() {

		// Set before closing so a task whose read or write fails on a closed stream can tell it
		// was cancelled.
		cancelled = true;

		// Each close has its own try so a failure on one still lets the others be closed.
		try {

			if (inputStream != null) {

				inputStream.close();

			} // if (inputStream != null)

		} catch (Exception exception) {

			Debug.logMessage(1, "BluetoothPMV.cancelarComandos(): error al cerrar el InputStream.");
			Debug.logException(1, exception);

		}

		try {

			if (outputStream != null) {

				outputStream.close();

			} // if (outputStream != null)

		} catch (Exception exception) {

			Debug.logMessage(1, "BluetoothPMV.cancelarComandos(): error al cerrar el OutputStream.");
			Debug.logException(1, exception);

		}

		try {

			if (connection != null) {

				connection.close();

			} // if (connection != null)

		} catch (Exception exception) {

			Debug.logMessage(1, "BluetoothPMV.cancelarComandos(): error al cerrar la conexion.");
			Debug.logException(1, exception);

		} // catch (Exception exception)

	}

	/** Devuelve la URL de conexión al panel cercano encontrado. */
 	/* package */ static String getConnectionUrl() {

		return connectionUrl;

	}

 	/** Devuelve <code>true</code> si la búsqueda o los comandos actuales han sido cancelados. */
	/* package */ static boolean isCancelled() {

		return cancelled;

	}

	/** Establece la conexión con el panel. */
	/* package */ static void setConnection(final StreamConnection sc) {

		connection = sc;

	}

	/** Devuelve la conexión con el panel. */
	/* package */ static StreamConnection getConnection() {

		return connection;

	}

	/** Establece el InputStream del socket del panel. */
	/* package */ static void setInputStream(final InputStream is) {

		inputStream = is;

	}

	/** Establece el OutputStream del socket del panel. */
	/* package */ static void setOutputStream(final OutputStream os) {

		outputStream = os;

	}

	/** Devuelve el OutputStream del socket del panel. */
	/* package */ static OutputStream getOutputStream() {

		return outputStream;

	}

	/** Devuelve el InputStream del socket del panel. */
	/* package */ static InputStream getInputStream() {

		return inputStream;

	}

	/** Devuelve <code>true</code> si se está buscando un panel cercano. */
	/* package */ static boolean isNearbyMode() {

		return nearbyMode;

	}

	/** Indica si se busca un panel cercano (<code>true</code>) o los paneles guardados (<code>false</code>). */
	private static boolean nearbyMode;

}

package es.calteto.hls.pfi.mobile.android.pfirmae.utils.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 
 * Verificador de nombre de host que delega en el verificador por defecto de la plataforma.
 * 
 */
public class AcceptAllHostnameVerifier implements HostnameVerifier {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {

		// Every call is delegated to the platform default verifier, so the result is exactly what
		// that verifier returns.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

}

package es.calteto.hls.pfi.mobile.android.pfirmae;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import es.calteto.hls.pfi.common.CollectionUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.ui.SummaryAdapter;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.DocumentResult;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningResponse;
import es.calteto.hls.pfi.mobile.android.pfirmae.services.ResponseService;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.CertificateUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows per-document signing results pushed by ResponseService through local broadcasts, until the
 * service reports FINISH.
 */
public class SummaryActivity extends Activity {

	private static final Logger logger = LoggerFactory
			.getLogger(SummaryActivity.class);

	/**
	 * Comes from the launching intent and is never restored from the bundle; onCreate finishes the
	 * activity when the extra is missing.
	 */
	protected transient SigningResponse response;

	protected transient SummaryAdapter adapter;

	/**
	 * Saved across recreation so onResume knows whether to register the receiver again.
	 */
	protected boolean processing = false;

	/**
	 * Inicializa el Adapter de la vista de resumen, recuperando los contenidos
	 * del bundle si es necesario.
	 * 
	 * @param savedInstanceState
	 */
	private void setupList(Bundle savedInstanceState) {

		logger.debug("Inicializando lista de resumen");
		/**
		 * Si tenemos objeto en el bundle, lo usamos. Si no, creamos uno nuevo con
		 * un elemento "LOADING_ELEMENT", para que pinte un elemento con el
		 * indicador de carga.
		 */
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("extra_summaryList"))
			adapter = (SummaryAdapter) savedInstanceState
					.getSerializable("extra_summaryList");
		else {
			// Se crea una lista con un LOADING_ELEMENT.
			List<DocumentResult> items = CollectionUtils
					.asList(new DocumentResult("LOADING_ELEMENT"));
			/**
			 * Se crea el adaptador con la lista inicial.
			 */
			adapter = new SummaryAdapter(this, items);
		}
		((ListView) findViewById(R.id.sign_summary)).setAdapter(adapter);
	}

	/**
	 * Without a bundle the field keeps its initial false.
	 */
	private void restoreProcessing(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			processing = savedInstanceState.getBoolean(
					"extra_processingResponse", false);
		}
	}

	/**
	 * <p>
	 * Indica al {@link SummaryAdapter} que se han recibido y procesado todos
	 * los documentos y muestra el botón de "volver".
	 * </p>
	 * 
	 */
	public void finishLoading() {
		// Locks on the activity, the same monitor updateSummary uses, so the finished flag and the
		// list change together.
		synchronized (this) {
			adapter.setFinished(true);
			adapter.notifyDataSetChanged();
			findViewById(R.id.back_button).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * <p>
	 * Actualiza el {@link SummaryAdapter} con el nuevo listado de documentos
	 * obtenidos en el nuevo lote.
	 * </p>
	 * 
	 * @param docs
	 */
	public void updateSummary(List<DocumentResult> docs) {

		logger.debug("Actualizando lista de resumen");
		// The adapter is rebuilt from the full list on each broadcast, so docs must hold every
		// result so far, not just the newest.
		synchronized (this) {
			/**
			 * Borramos todos los documentos para asegurarnos de que los nuevos
			 * los pintan.
			 */
			adapter.clear();

			/**
			 * Actualizamos con los datos que hemos obtenido.
			 */
			if (!CollectionUtils.isEmpty(docs)) {
				// An empty or null list leaves only the cleared adapter, with no loading row.
				for (int i = 0; i < docs.size(); i++)
					adapter.addItem(docs.get(i));

				/*
				 * Si se han recibido menos documentos de los esperados,
				 * añadimos un elemento de carga al final de la lista.
				 */
				if (adapter.getCount() < response.getSignatures().size()) {
					adapter.addItem(new DocumentResult("LOADING_ELEMENT"));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Abrir el PFI para continuar con el proceso de firma.
	 * 
	 * @param view
	 */
	public void doBackPFI(View view) {
		logger.debug("Volviendo al Portafirmas");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(CertificateUtils
				.buildPortalUrl(response.getUploadUrl())));
		// Asks the browser to reuse its existing window for this application id rather than open a
		// new one.
		i.putExtra(Browser.EXTRA_APPLICATION_ID,
				"com.android.browser");
		// The portal opens in its own task, so finishing this activity leaves the browser running.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.debug("Creando " + this.getClass().getSimpleName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary);

		/**
		 * Recuperamos los parámetros recibidos para iniciar el proceso.
		 */
		restoreProcessing(savedInstanceState);
		// Without the response there is nothing to show, so the activity closes before the adapter
		// is used below.
		if (getIntent().hasExtra("extra_response")) {
			response = (SigningResponse) getIntent().getSerializableExtra(
					"extra_response");
			setupList(savedInstanceState);
		} else {
			Toast.makeText(this,
					getString(R.string.error_msg_multisign_error),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// An adapter restored as finished means the results are already complete, so the service
		// is not started again.
		if (adapter.isFinished()) {
			findViewById(R.id.back_button).setVisibility(View.VISIBLE);
		} else {
			/*
			 * Evitamos que la pantalla se apague durante la firma.
			 */
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Se arranca el servicio para recibir los resultados.
			Intent intent = new Intent(this, ResponseService.class);
			// The service receives the same SigningResponse this activity got from its intent.
			intent.putExtra("responseData", response);
			startService(intent);

			// onResume registers the BroadcastReceiver while the service runs.
			processing = true;
		}
	}

	/**
	 * Desregistra el BroadcastReceiver para la comunicación con el servicio.
	 */
	@Override
	protected void onPause() {
		// The receiver is removed on every pause, so onResume must register it again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				resultReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Registers while ResponseService runs, from onCreate until FINISH arrives.
		if (processing) {
			// Se registra el BroadcastReceiver para la comunicación con el
			// Service.
			IntentFilter filter = new IntentFilter(
					ResponseService.BROADCAST_ACTION);
			LocalBroadcastManager.getInstance(this).registerReceiver(
					resultReceiver, filter);
		}
		super.onResume();
	}

	/**
	 * Guarda el contenido del Adapter de la vista de resumen.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The adapter itself goes into the bundle, so setupList reuses it as it was.
		outState.putSerializable("extra_summaryList", adapter);
		outState.putBoolean("extra_processingResponse", processing);
		super.onSaveInstanceState(outState);
	}

	/**
	 * <p>
	 * BroadcastReceiver para recibir el estado de la respuesta de firma
	 * </p>
	 * <p>
	 * Actualizamos la vista de resumen. Si el servicio indica que ha terminado,
	 * o se ha agotado el tiempo o se ha producido un error, damos la carga por
	 * finalizada.
	 * </p>
	 * 
	 */
	protected BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent data) {
			// Stays null unless a timeout or error is reported, and an explicit "result" extra
			// overrides it.
			ResponseService.ResponseState defaultLoadResult = null;
			if (data.getBooleanExtra("TIMEOUT", false)) {
				Toast.makeText(
						SummaryActivity.this,
						getString(R.string.error_msg_timeout_checking_signatures),
						Toast.LENGTH_SHORT).show();
				defaultLoadResult = ResponseService.ResponseState.FINISH;
			}

			// Any positive error count ends the loading, just as a timeout does.
			if (data.getIntExtra("error", 0) > 0) {
				Toast.makeText(
						SummaryActivity.this,
						getString(R.string.error_msg_checking_signatures),
						Toast.LENGTH_SHORT).show();
				defaultLoadResult = ResponseService.ResponseState.FINISH;
			}

			ResponseService.ResponseState loadResult = data.hasExtra("result") ? (ResponseService.ResponseState) data
					.getSerializableExtra("result") : defaultLoadResult;

			// The list is updated even on timeout or error, so partial results stay visible.
			updateSummary((ArrayList<DocumentResult>) data
					.getSerializableExtra("data"));
			// Once FINISH arrives, the screen may turn off again and the back button becomes
			// visible.
			if (loadResult == ResponseService.ResponseState.FINISH) {
				processing = false;
				finishLoading();
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

		}
	};

}

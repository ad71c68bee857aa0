package es.calteto.hls.pfi.mobile.android.pfirmae;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import es.alverio.core.provider.ProviderRegistry;
import es.calteto.hls.pfi.common.Base64Codec;
import es.calteto.hls.pfi.common.TextUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.ui.CertificateAdapter;
import es.calteto.hls.pfi.mobile.android.pfirmae.ui.PasswordDialog;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.CertificateInfo;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.CertificateInfo.CertificateType;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningRequest;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.SigningResponse;
import es.calteto.hls.pfi.mobile.android.pfirmae.services.CertificateLoadService;
import es.calteto.hls.pfi.mobile.android.pfirmae.services.SigningService;
import es.calteto.hls.pfi.mobile.android.pfirmae.services.SigningService.SigningState;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.CertificateUtils;
import es.calteto.hls.pfi.common.CollectionUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.RequestParser;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.USBUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actividad principal de firma.
 * Android activity that loads the available certificates, lets the user pick one, and starts
 * signing in SigningService. The progress and results come back through local broadcasts.
 */
public class CertificateActivity extends Activity implements DialogInterface.OnClickListener, USBUtils.DeviceListener {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateActivity.class);

    /**
     * Campo de contrase&ntilde;a.
     */
    protected transient TextView passwordField = null;

    /**
     * Di&aacute;logo de espera.
     */
    protected transient ProgressDialog progressDialog = null;

    /**
     * Datos de la petici&oacute;n de firma.
     */
    protected transient SigningRequest requestData = null;

    /**
     * These views are filled in by onCreate, and restoreState and onResume rely on them being set.
     */
    Spinner certificateList = null;
    View reasonLayout = null;
    EditText reasonEdit = null;

    /**
     * Adaptador con los certificados disponibles en el sistema.
     */
    protected transient CertificateAdapter certificateAdapter = null;
    
    protected PendingIntent permissionIntent;
    
    /**
     * Mensaje de espera.
     */
    private String message = null;

    /**
     * Bandera que indica si se debe reanudar el proceso inicial una vez concedido permiso para el
     * USB.
     */
    protected boolean refreshPending = false;

    /**
     * Bandera que indica si se est&aacute;n recuperando los certificados del sistema.
     */
    protected boolean loadingCertificates = false;
    
    /**
     * Bandera que indica si se esta firmando.
     */
    protected boolean signing = false;
    
    /**
     * Recibidor de las notificaciones desde el servicio de recuperaci&oacute;n de certificados.
     */
    protected BroadcastReceiver certificatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Clearing the flag first lets a later refresh start a new load even if the adapter
            // update below fails.
            loadingCertificates = false;
            CertificateUtils.dismissDialog(progressDialog);
            List<CertificateInfo> certList = null;
            // A timeout shows an error and falls through with a null list, so the single
            // placeholder entry replaces any certificates shown before.
            if (intent.getBooleanExtra("TIMEOUT", false)) {
                Toast.makeText(CertificateActivity.this,
                        getString(R.string.error_msg_loading_certificates), Toast.LENGTH_SHORT).show();
            } else {
                
                if (intent.hasExtra("certificates")) {
                    // This unchecked cast depends on CertificateLoadService putting a List of
                    // CertificateInfo under "certificates".
                    certList = (List<CertificateInfo>) intent.getSerializableExtra("certificates");
                }
            }
            // The adapter is never left empty: an EMPTY placeholder stands in, and doSign checks
            // for that type.
            if (certList == null) {
                certList = new ArrayList<CertificateInfo>();
                certList.add(new CertificateInfo(CertificateType.EMPTY, null, null,
                        getString(R.string.msg_empty_cert_list)));
            }
            certificateAdapter.clear();
            certificateAdapter.addCertificates(certList);
            certificateAdapter.notifyDataSetChanged();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Recibidor de las notificaciones desde el servicio de firma.
     */
    protected BroadcastReceiver signingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // A timeout returns here, so the SIGNATURE_FAILED path below does not show a second
            // error.
            if (intent.getBooleanExtra("TIMEOUT", false)) {
            	signing = false;
            	CertificateUtils.dismissDialog(progressDialog);
                Toast.makeText(CertificateActivity.this,
                        getString(R.string.error_msg_loading_certificates), Toast.LENGTH_SHORT).show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
        		
            SigningState state = null;
            
        	if (intent.hasExtra("result")) {
        		state = (SigningState)intent.getSerializableExtra("result");
            }
        	
        	// A missing result counts as a failure, which always closes the dialog and clears the
        	// signing flag.
        	if (state == null) {
        		state = SigningState.SIGNATURE_FAILED;
        	}
        	
        	// UPDATE only replaces the progress dialog; signing stays true, so onResume reopens
        	// the dialog after a pause.
        	if (state == SigningState.UPDATE) {
        		showProgressMessage(intent.getStringExtra("progress"));
        	} else if (state == SigningState.SIGNATURE_FAILED) {
        		signing = false;
                CertificateUtils.dismissDialog(progressDialog);
                showSigningError(intent.getStringExtra("error"));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	} else if (state == SigningState.SUCCESS) {
        		signing = false;
                CertificateUtils.dismissDialog(progressDialog);
                openSummary((SigningResponse)intent.getSerializableExtra("responseData"));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	}
        }
    };

    /**
     * Recupera el parametro contenido en el Intent de entrada.
     * @param input Intent de entrada.
     * @return Token base64.
     */
    private String getHostParam(final Intent input) {
        // Throws if the launching Intent has no data URI. For any host other than
        // "signing.example", the host itself is returned as the token.
        String param = input.getData().getHost();
        if ("signing.example".equals(param)) {
            // The "params" extra wins over the query parameter; an intent with no extras takes the
            // query parameter.
            if (input.hasExtra("params")) {
                param =  input.getExtras().getString("params");
            } else {
                param = input.getData().getQueryParameter("params");
            }
        }
        
        return param;
    }

    /**
     * Restaurar el estado de la actividad reutilizando los datos de la instancia recibida. Si no hay datos relevantes
     * en la instancia, simplemente se configura el estado inicial.
     * @param savedInstanceState Datos de estado almacenados de la actividad.
     */
    private void restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved adapter's certificates go into a new adapter with this instance's context;
            // a missing or empty one is replaced below.
            final CertificateAdapter saved = (CertificateAdapter) savedInstanceState.getSerializable("extra_loadedCerts");
            certificateAdapter = saved == null ? null
                    : new CertificateAdapter(CertificateActivity.this, R.layout.certificate_row, saved.getCertificates());
            loadingCertificates = savedInstanceState.getBoolean("extra_loadingCertificates", false);
            signing = savedInstanceState.getBoolean("extra_signing", false);
            message = savedInstanceState.getString("extra_message");
        }
        // The spinner is always given an adapter with at least the placeholder entry.
        if (certificateAdapter == null || certificateAdapter.isEmpty()) {
            final List<CertificateInfo> certList = new ArrayList<CertificateInfo>();
            certList.add(new CertificateInfo(CertificateType.EMPTY, null, null, getString(R.string.msg_empty_cert_list)));
            certificateAdapter =
                    new CertificateAdapter(CertificateActivity.this,
                            R.layout.certificate_row, certList);
        }
        certificateList.setAdapter(certificateAdapter);
    }

    /**
     * Muestra una pantalla de espera mientras se muestra el mensaje recibido. Si ya se estaba
     * mostrando una ventana de espera, &eacute;sta se cancela y se muestra la nueva. Si se produce
     * un error en el proceso, simplemente no se muestra ninguna ventana de espera y el problema
     * queda registrado en el <i>log</i>.
     * @param messageProgress Mensaje a mostrar en la ventana de espera.
     * @param dismissListener Escuchador de cierre de la pantalla.
     */
    private void showProgress(final String messageProgress, DialogInterface.OnDismissListener dismissListener) {
        try {
            // Any earlier dialog is closed first, so at most one progress dialog is open at a
            // time.
            CertificateUtils.dismissDialog(progressDialog);
            progressDialog = new ProgressDialog(this);
            // The text is kept in message so that onSaveInstanceState and onResume can show the
            // same text again.
            if (!TextUtils.isBlank(messageProgress)) {
                message = messageProgress;
            } else {
                message = getString(R.string.msg_processing);
            }
            progressDialog.setMessage(message);
            if (dismissListener != null) {
                progressDialog.setOnDismissListener(dismissListener);
            }
            progressDialog.show();
        } catch (final Exception e) {
            LOG.error("Error mostrando di\u00e1logo de progreso", e);
        } catch (final Error ae) {
            LOG.error("Error mostrando di\u00e1logo de progreso", ae);
        }
    }

    /**
     * Recupera la clave actual del campo de contrase&ntilde;a.
     * @return La contrase&ntilde;a o <b>null</b> si no hay campo de contrase&ntilde;a.
     */
    private char[] takePassword() {
        LOG.debug("Recuperando la contrase\u00f1a actual");
        char[] out = null;
        if (passwordField == null) {
            LOG.debug("No se ha encontrado el elemento de contrase\u00f1a");
        } else {
            try {
                // The field is cleared right after reading, so a second call returns an empty
                // array, not the same password.
                out = passwordField.getText().toString().toCharArray();
                passwordField.setText(null);
            } catch (final Exception e) {
                LOG.warn("No se pudo cargar la contrase\u00f1a correctamente", e);
            }
        }
        return out;
    }
    
	@Override
	public void onUsbAttached(UsbDevice device) {
		this.refresh(null);
	}

    /**
     * Muestra la pantalla de resumen de los documentos firmados.
     */
    public void openSummary(SigningResponse response) {
    	// Locks on the activity itself, the same monitor as showSigningError.
    	synchronized (this) {
        	LOG.debug("Procesando documentos firmados");

            final Intent intent = new Intent(this, SummaryActivity.class);
            intent.putExtra("extra_response", response);
            
    		startActivity(intent);
            
            CertificateUtils.dismissDialog(progressDialog);
    	}
    }
    
    /**
     * Muestra el error producido durante la firma de los documentos.
     */
    public void showSigningError(String errorMessage) {
    	synchronized (this) {
        	LOG.debug("Procesando error de firma de documentos");
            
            if (TextUtils.isBlank(errorMessage)) {
            	errorMessage = getString(R.string.error_msg_sign_error);
            } else {
            	errorMessage = getString(R.string.error_msg_sign_error) + " " + errorMessage;
            }

            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    		
            CertificateUtils.dismissDialog(progressDialog);
    	}
    }

	@Override
	public void onUsbDeviceReady(UsbDevice device) {		
        try {
			// The card provider must be registered before refresh so that the certificate load can
			// see the card now attached.
			ProviderRegistry.register(new PasswordDialog(this, true));
		} catch (Exception e) {
			LOG.warn("No se pudo cargar el proveedor del DNI", e);
		}	
        
        this.refresh(null);
	}

    /**
     * Muestra un mensaje de progreso.
     * @param progressMessage mensaje de progreso a mostrar.
     */
    public void showProgressMessage(final String progressMessage) {
        // The signing dismiss listener is used here, so closing an update dialog does not change
        // the signing flag.
        showProgress(progressMessage, signDismissListener);
    }
    
    /**
     * Escuchador de cierre de la pantalla de progreso de la carga de certificados.
     */
    private DialogInterface.OnDismissListener refreshDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
            loadingCertificates = false;
        }
    };
    
    /**
     * Escuchador de cierre de la pantalla de progreso de la firma.
     */
    private DialogInterface.OnDismissListener signDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
        	// This clears loadingCertificates and not signing, so dismissing the signing dialog
        	// leaves signing as it was.
        	loadingCertificates = false;
        }
    };
    
    /**
     * Realiza el proceso de refresco de la lista de certificados.
     * @param view La vista que realiz&oacute; la petici&oacute;n.
     */
    public void doRefresh(final View view) {
    	List<UsbDevice> devices = USBUtils.listDevices(this);
    	if (CollectionUtils.isEmpty(devices)) {
    		this.refresh(view);
    	} else if (USBUtils.hasPermission(this, devices.get(0))) {
    		this.refresh(view);
    	} else {
            if (refreshPending) {
                this.refresh(view);
            } else {
                refreshPending = true;
            	// mantiene la pantalla encendida
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                UsbManager manager = (UsbManager)this.getSystemService(Context.USB_SERVICE);
                manager.requestPermission(devices.get(0), this.permissionIntent);
            }
    	}
    }
    
    /**
     * Realiza el proceso de firma.
     * @param view La vista que realiz&oacute; la petici&oacute;n.
     */
    public void doSign(final View view) {
    	CertificateUtils.hideKeyboard(this, reasonEdit);

        LOG.info("Realizando firma");
        final List<CertificateInfo> certList = certificateAdapter.getCertificates();
        // The list is treated as empty when it holds only the EMPTY placeholder at position 0.
        if (certList == null || certList.isEmpty()
                || certList.get(0).getType() == CertificateType.EMPTY) {
            LOG.debug("No hay certificado para realizar la firma");
            Toast.makeText(CertificateActivity.this, getString(R.string.msg_empty_cert_list), Toast.LENGTH_LONG).show();
        } else {
        	// If the reason field is required and empty
        	if (!TextUtils.isBlank(requestData.getSignatureFormat()) && TextUtils.isBlank(reasonEdit.getText().toString())) {
        		LOG.debug("La raz\u00f3n de firma no puede ser nula");
        		Toast.makeText(CertificateActivity.this, getString(R.string.msg_empty_reason), Toast.LENGTH_LONG).show();
        		return;
        	}
            final CertificateInfo certificate =
                    certificateAdapter.getCertificateAt(certificateList.getSelectedItemPosition());
            // A second tap on a card certificate while signing does nothing; only a file certificate
            // gets the password dialog.
            if (certificate.getType() == CertificateType.DNIE && !signing) {
                LOG.debug("Se firmar\u00e1 con DNI");
                showProgress(getString(R.string.msg_retrieving_documents), signDismissListener);
                signing = true;
                
                if (requestData.isRemote()) {
	        	    // For remote requests, the text typed into the reason field is stored in the
	        	    // request's signature format before the request goes to the service.
	        	    requestData.setSignatureFormat(reasonEdit.getText().toString());
                } 

                // mantiene la pantalla encendida
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                final Intent intent = new Intent(this, SigningService.class);
                intent.putExtra("certificateData", certificate);
                intent.putExtra("requestData", requestData);
                startService(intent);
                
                final IntentFilter filter = new IntentFilter(SigningService.BROADCAST_ACTION);
                // Unregistering first avoids registering the same receiver twice with
                // LocalBroadcastManager.
                CertificateUtils.unregisterReceiver(CertificateActivity.this, signingReceiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(signingReceiver, filter);
            } else if (certificate.getType() != CertificateType.DNIE) {
                LOG.debug("Se firmar\u00e1 con PKCS12");
                passwordField = CertificateUtils.showPasswordDialog(CertificateActivity.this, CertificateActivity.this,
                		CertificateActivity.this, getString(R.string.msg_enter_password));
            }
        }
    }

    /**
     * Cierra correctamente eventos pendientes al cerrar la actividad.
     */
    @Override
    public void onBackPressed() {
    	// Resetting the flags keeps the next instance from reopening a dialog for a load or
    	// signing still running.
    	loadingCertificates = false;
    	signing = false;
    	super.onBackPressed();
    }

    /**
     * Consumir la pulsaci&oacute;n y los eventos hasta el final.
     * @param dialog Di&aacute;logo que consume el eveneto.
     * @param item &Iacute;tem que consume el evento.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int item) {
    	CertificateUtils.hideKeyboard(this, reasonEdit);

        CertificateInfo certificate = null;
        if (item == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button selects a certificate; any other button just closes the
            // dialog.
            certificate = certificateAdapter.getCertificateAt(certificateList.getSelectedItemPosition());
        }

        dialog.cancel();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // passwordField must be non-null here, so this assumes the dialog came from the PKCS12
        // path in doSign.
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        if (certificate != null && !signing) {
            showProgress(getString(R.string.msg_retrieving_documents), signDismissListener);
            signing = true;
            
            if (requestData.isRemote()) {
        	    requestData.setSignatureFormat(reasonEdit.getText().toString());
            } 
            // mantiene la pantalla encendida
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            final Intent intent = new Intent(this, SigningService.class);
            intent.putExtra("certificateData", certificate);
            intent.putExtra("requestData", requestData);
            // takePassword clears the field, so the password is read only once per signing
            // request.
            intent.putExtra("password", takePassword());
            startService(intent);
            
            final IntentFilter filter = new IntentFilter(SigningService.BROADCAST_ACTION);
            CertificateUtils.unregisterReceiver(CertificateActivity.this, signingReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(signingReceiver, filter);
        }
    }

    /**
     * M&eacute;todo invocado al crear la actividad.
     * @param savedInstanceState Datos almacenados desde una instancia anterior de la actividad,
     * en caso de no existir es <b>null</b>.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        LOG.debug("Creando " + this.getClass().getSimpleName()); //$NON-NLS-1$
        super.onCreate(savedInstanceState);
        // si no esta aceptado el permiso solicitar
        final String permission = "android.permission.READ_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this,
        		permission) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    1);
        }

        this.permissionIntent = 
                PendingIntent.getBroadcast(this, 0, new Intent("es.gob.jmulticard.android.USB_PERMISSION"), 0);
        USBUtils.registerListener(this, this);

        setContentView(R.layout.activity_certificate);
        certificateList = (Spinner) findViewById(R.id.certificate_list);
        reasonLayout = findViewById(R.id.reason_layout);
        reasonEdit = (EditText) findViewById(R.id.reason_edit);
        certificateList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				CertificateUtils.hideKeyboard(CertificateActivity.this, reasonEdit);
			}
		});
        
        // Must run after findViewById, since restoreState sets the spinner's adapter.
        restoreState(savedInstanceState);
        
        
        final String token = getHostParam(getIntent());
        try {
            // An empty, undecodable or unparsable token ends the activity. requestData stays null,
            // yet onResume still runs and reads it.
            requestData = RequestParser.parse(new String(Base64Codec.decode(token)));
        } catch (final Exception e) {
        	LOG.error("El token de entrada recibido no es v\u00e1lida", e);
            Toast.makeText(this, getString(R.string.error_msg_bad_input), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * M&eacute;todo invocado al salir de la actividad.
     */
    @Override
    protected void onPause() {
        CertificateUtils.dismissDialog(progressDialog);
        // Receivers are removed while paused and added again in refresh or onResume; broadcasts
        // sent while paused are lost.
        CertificateUtils.unregisterReceiver(CertificateActivity.this, certificatesReceiver);
        CertificateUtils.unregisterReceiver(CertificateActivity.this, signingReceiver);
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An interrupted request can arrive with empty arrays; it is treated as a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permisos aceptados.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Permisos denegados.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * M&eacute;todo invocado al entrar en la actividad.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Every resume starts a new certificate load unless one is already in progress.
        doRefresh(null);
        
        // Signing restored from saved state or still running: the dialog and receiver are set up
        // again so the result can still arrive.
        if (signing) {
            showProgress(message, refreshDismissListener);
            final IntentFilter filter = new IntentFilter(SigningService.BROADCAST_ACTION);
            LocalBroadcastManager.getInstance(this).registerReceiver(signingReceiver, filter);
        }

        // Mostramos el campo de raz\u00f3n de firma, si es necesario
        if (TextUtils.isBlank(requestData.getSignatureFormat())) {
        	reasonLayout.setVisibility(View.GONE);
        } else {
        	reasonLayout.setVisibility(View.VISIBLE);
        	reasonEdit.setText(requestData.getSignatureFormat());
        	// Si es remoto se permite modificar la raz&oacute;n de firma
        	reasonEdit.setEnabled(requestData.isRemote());
        }
        
    }

    /**
     * M&eacute;todo invocado al guardar el estado de la actividad.
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putSerializable("extra_loadedCerts", certificateAdapter);
        savedInstanceState.putBoolean("extra_loadingCertificates", loadingCertificates);
        savedInstanceState.putBoolean("extra_signing", signing);
        savedInstanceState.putString("extra_message", message);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Refresca la lista de certificados.
     */
    public void refresh(View view) {
    	
        // Pending is cleared even when a load is already running, because that load will deliver
        // the list.
        refreshPending = false;
        
        if (!loadingCertificates) {
            loadingCertificates = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The service starts before the receiver is registered; this relies on the result not
            // being broadcast before registration.
            startService(new Intent(this, CertificateLoadService.class));
            showProgress(getString(R.string.msg_loading_certificates), refreshDismissListener);
            final IntentFilter filter = new IntentFilter(CertificateLoadService.BROADCAST_ACTION);
            CertificateUtils.unregisterReceiver(CertificateActivity.this, certificatesReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(certificatesReceiver, filter);
        }
    }
}

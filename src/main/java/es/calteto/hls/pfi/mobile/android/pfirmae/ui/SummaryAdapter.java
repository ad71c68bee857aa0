package es.calteto.hls.pfi.mobile.android.pfirmae.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.calteto.hls.pfi.common.TextUtils;
import es.calteto.hls.pfi.mobile.android.pfirmae.R;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.DocumentResult;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * Adaptador para mostrar el resumen de documentos de un lote y su resultado en
 * el proceso de firma.
 * </p>
 * 
 */
public class SummaryAdapter extends ArrayAdapter<String> implements Serializable {

	/**
	 * Kept in the same order as the titles held by ArrayAdapter. getView reads from this list.
	 */
	protected List<DocumentResult> items;

	protected boolean finished;

	public SummaryAdapter(Context context, List<DocumentResult> data) {
		// The initial titles come from document names, but addItem adds signed-data titles.
		super(context, R.layout.summary_row, extractTitles(data));
		items = data;
	}

	/**
	 * <p>
	 * Devuelve el color del mensaje en función del código de estado del
	 * {@link DocumentResult}.
	 * </p>
	 * 
	 * @param status
	 *            Código de estado del {@link DocumentResult},
	 *            {@link DocumentResult#getCode()}.
	 * @return Recurso de color que se le aplicará a la vista.
	 */
	private int colorForStatus(int status) {
		// Code 0 counts as success; every other code, negative ones included, is shown as an
		// error.
		return status == 0 ? R.color.success : R.color.error;
	}

	private String formatTitle(String title) {
		StringBuffer buffer = new StringBuffer();

		if (TextUtils.isBlank(title))
			buffer.append(getContext().getString(R.string.no_title));
		else
			buffer.append(title);

		return buffer.toString();
	}

	private static List<String> extractTitles(List<DocumentResult> data) {
		List<String> titles = new ArrayList<String>();

		for (int i = 0; i < data.size(); i++) {
			titles.add(data.get(i).getDocumentName());
		}
		return titles;
	}

	public void addItem(DocumentResult item) {
		// Updates both lists so position indexes still match.
		items.add(item);
		super.add(formatTitle(item.getSignedData()));
	}

	/**
	 * <p>
	 * Especifica si se han cargado y pintado todos los documentos del lote.
	 * </p>
	 * 
	 * @param finished
	 *            True si se han pintado todos los documentos del lote, False en
	 *            caso contrario.
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * <p>
	 * Indica si se han recibido todos los resultados de firma del lote o aún
	 * faltan.
	 * </p>
	 * 
	 * @return True si se han cargado todos. False en caso contrario.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Borra la lista de documentos y todos los contenidos del adapter.
	 */
	@Override
	public void clear() {

		items.clear();
		super.clear();
	}

	/**
	 * <p>
	 * Pinta la fila del documento en la posición indicada. Si el elemento es
	 * un elemento de carga, se muestra el indicador de carga; si no, el título
	 * y el estado del documento.
	 * </p>
	 * 
	 * @param position
	 *            Posición en la lista del elemento que tenemos que mostrar.
	 * @param convertView
	 *            Vista reutilizable para pintar la información del elemento.
	 *            Si está vacía, se crea a partir de la plantilla.
	 * @param parent
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View customView = convertView;
		if (customView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			customView = inflater.inflate(R.layout.summary_row, parent, false);
		}

		// Nos aseguramos de que existe un elemento en la posición indicada.
		if (ListUtils.hasAtLeast(items, position + 1)) {

			TextView index = (TextView) customView
					.findViewById(R.id.document_index);
			TextView title = (TextView) customView
					.findViewById(R.id.document_title);
			TextView status = (TextView) customView
					.findViewById(R.id.document_status);
			ProgressBar spinner = (ProgressBar) customView
					.findViewById(R.id.document_spinner);

			index.setText((position + 1) + ".");
			// Se pinta el elemento de carga.
			if ("LOADING_ELEMENT".equals(items.get(position).getDocumentName())) {
				title.setText(getContext().getString(R.string.msg_validating));
				title.setTextColor(getContext().getResources().getColor(
						R.color.disable));
				// Recycled views may come from either kind of row, so each branch sets the
				// visibility of all three views.
				index.setVisibility(View.INVISIBLE);
				status.setVisibility(View.INVISIBLE);
				spinner.setVisibility(View.VISIBLE);
			}
			// Pintar fila correspondiente en un estado "normal".
			else {
				title.setText(formatTitle(items.get(position).getSignedData()));
				title.setTextColor(getContext().getResources().getColor(
						android.R.color.black));
				status.setText(items.get(position).getMessage());
				status.setTextColor(getContext().getResources().getColor(
						colorForStatus(items.get(position).getCode())));
				index.setVisibility(View.VISIBLE);
				status.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.INVISIBLE);				
			}
		}
		return customView;
	}

}

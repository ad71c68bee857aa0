/*
 * Backs a list and its drop-down of certificates. The adapter's own string items are the
 * certificate names, and a parallel CertificateInfo list keeps the full entries at the same
 * positions. The constructor, addCertificates and clear change both lists together, so one
 * position means the same certificate in each. getView and getDropDownView read name and type from
 * the parallel list and give EMPTY entries their own color.
 */
package es.calteto.hls.pfi.mobile.android.pfirmae.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.calteto.hls.pfi.mobile.android.pfirmae.R;
import es.calteto.hls.pfi.mobile.android.pfirmae.model.CertificateInfo;
import es.calteto.hls.pfi.mobile.android.pfirmae.utils.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CertificateAdapter extends ArrayAdapter<String> implements
		Serializable {

	/**
	 * Same order as the adapter's name strings; null when the constructor got null, until
	 * addCertificates creates a list.
	 */
	protected List<CertificateInfo> certificates;

	/**
	 * Row layout that getView inflates when no view is given to reuse.
	 */
	private final transient int layoutResId;

	public CertificateAdapter(Context context, int viewLayout,
			List<CertificateInfo> data) {
		// Uses the constructor without an item list, so names are added below only when data has
		// entries; a null or empty list leaves the adapter empty.
		super(context, viewLayout);

		if (!ListUtils.isEmpty(data)) {
			addAll(CertificateInfo.toNames(data));
		}
		this.layoutResId = viewLayout;
		// The given list itself is kept, so clear and addCertificates also change the caller's
		// list.
		certificates = data;
	}

	public CertificateInfo getCertificateAt(int position) {
		// Returns null past the end; for example, position 2 asks for at least 3 entries.
		return ListUtils.hasAtLeast(certificates, position + 1) ? certificates
				.get(position) : null;
	}

	public List<CertificateInfo> getCertificates() {
		return certificates;
	}

	public void addCertificates(List<CertificateInfo> certs) {
		if (certificates == null) {
			// Created here for an adapter built with a null list, so both lists can grow in step.
			certificates = new ArrayList<CertificateInfo>();
		}
		certificates.addAll(certs);
		addAll(CertificateInfo.toNames(certs));
	}

	/**
	 * Borra la lista de certificados y todos los contenidos del adapter.
	 */
	@Override
	public void clear() {

		if (certificates != null) {
			certificates.clear();
		}
		super.clear();
	}

	/**
	 * Disabled for EMPTY entries and black for the rest, so a recycled EMPTY row loses its color.
	 */
	private int colorForType(CertificateInfo.CertificateType type) {
		return type == CertificateInfo.CertificateType.EMPTY ? R.color.disable : android.R.color.black;
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		TextView dropdown = (TextView) super.getDropDownView(position, view,
				parent);
		// The super call builds the row from the adapter's name string; text and color are then
		// set from the certificate at that position.
		dropdown.setText(certificates.get(position).getName());
		dropdown.setTextColor(getContext().getResources().getColor(
				colorForType(certificates.get(position).getType())));
		return dropdown;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View customView = convertView;
		/*
		 * ArrayAdapter reutiliza las vistas, por eso solo creamos una nueva
		 * si no se nos proporciona ninguna.
		 */
		if (customView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated against parent but not attached, as the list view adds rows itself.
			customView = inflater.inflate(layoutResId, parent, false);
		}

		// Nos aseguramos de que existe un elemento en la posición indicada.
		if (ListUtils.hasAtLeast(certificates, position + 1)) {

			TextView textView = (TextView) customView
					.findViewById(R.id.certificate_name);
			textView.setText(certificates.get(position).getName());
			textView.setTextColor(getContext().getResources().getColor(
					colorForType(certificates.get(position).getType())));
		}
		// Past the end of certificates the view comes back unfilled, so a reused view keeps its
		// old text.
		return customView;

	}
}

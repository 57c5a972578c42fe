package ca.ralvivio.ramq2.resultat;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of the run, written to resultat.xml by Castor's introspection (see Resultat.xsd).
 */
public class Resultat {

	private final List<ResultatItem> items = new ArrayList<ResultatItem>();

	/** Appends a new entry and returns its Detail, to be filled by the caller. */
	public Detail addDetail() {
		ResultatItem item = new ResultatItem();
		item.setDetail(new Detail());
		addResultatItem(item);
		return item.getDetail();
	}

	public ResultatItem[] getResultatItem() {
		return items.toArray(new ResultatItem[0]);
	}

	public void addResultatItem(ResultatItem item) {
		items.add(item);
	}

	public int getResultatItemCount() {
		return items.size();
	}
}

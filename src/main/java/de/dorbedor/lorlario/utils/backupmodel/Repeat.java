package de.dorbedor.lorlario.utils.backupmodel;

import java.io.Serializable;

/**
 * serialVersionUID is fixed at 1, so field changes must keep older serialized data readable.
 * anzahl and gewicht hold the database's number and weight as strings.
 */
public class Repeat implements Serializable, Comparable<Repeat>{

	private static final long serialVersionUID = 1L;

	public String _id;

    public String titel;
    
    public String anzahl;
    
    public String gewicht;
    
    public String idUebung;

    public Repeat(){
    	
    }
    
    public Repeat(String repeatid, String repeattitel, String repeatanzahl, String repeatgewicht, String uebungsid) {
		this._id = repeatid;
		this.titel = repeattitel;
		this.anzahl = repeatanzahl;
		this.gewicht = repeatgewicht;
		this.idUebung = uebungsid;
	}

	/**
	 * Das höhere Gewicht ist größer, bei gleichem Gewicht die höhere Anzahl. So liefert
	 * Collections.max den besten Satz.
	 */
	@Override
	public int compareTo(Repeat another) {
		int result = Double.compare(toNumber(this.gewicht), toNumber(another.gewicht));
		if (result == 0) {
			result = Double.compare(toNumber(this.anzahl), toNumber(another.anzahl));
		}
		return result;
	}

	// A comma counts as decimal separator; an empty or unreadable value counts as 0.
	private static double toNumber(String value) {
		try {
			return Double.parseDouble(value.replace(",", "."));
		} catch (Exception e) {
			return 0;
		}
	}

	public String toString(){
		return "RepeatID: "+this._id+"; Gewicht: "+this.gewicht+"; Anzahl: "+this.anzahl;
	}
}

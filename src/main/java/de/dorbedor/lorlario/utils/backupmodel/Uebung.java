/*
 * Serializable holder for an Uebung: its _id, titel, note, the idTraining string that links it to
 * a Training, and its list of Repeat entries. Training holds these objects in a list.
 */
package de.dorbedor.lorlario.utils.backupmodel;

import java.io.Serializable;
import java.util.ArrayList;

public class Uebung implements Serializable{

	/**
	 * Fixed at 1, so serialized forms count as compatible until this value is changed.
	 */
	private static final long serialVersionUID = 1L;

	public String _id;

    public String titel;
    
    public String idTraining;
    
    public String note;
    
    public ArrayList<Repeat> repeats;

    public Uebung(){
    	
    }
    
    public Uebung(String uebungsid, String uebungstitel, String trainingsid, String uebungsnote, ArrayList<Repeat> uebungswiederholungen) {
		this._id = uebungsid;
		this.titel = uebungstitel;
		this.idTraining = trainingsid;
		this.note = uebungsnote;
		this.repeats = uebungswiederholungen;
	}

	/**
	 * Shows only _id and titel; note and repeats are left out.
	 */
	public String toString(){
		return "UebungID: "+this._id+"; UebungTitel: "+this.titel;
	}
}

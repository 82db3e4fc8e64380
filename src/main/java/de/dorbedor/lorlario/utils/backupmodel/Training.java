/*
 * String fields of a training record together with its list of Uebung objects.
 */
package de.dorbedor.lorlario.utils.backupmodel;

import java.util.ArrayList;

public class Training {

    public String _id;

    public String datum;
    
    public String note;
    
    public String titel;
    
    public String totalweight;
    
    public ArrayList<Uebung> uebungen;
}

/*
 * Plain holder of the _id, sprache and titel strings.
 */
package de.dorbedor.lorlario.utils.backupmodel;

public class Trainingstitel {

    public String _id;

    public String sprache;
    
    public String titel;
    
}

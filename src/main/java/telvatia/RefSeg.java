package telvatia;

/**
 * Ties a reference id and its sequence to a row index in a table.
 */
public class RefSeg {
	
	//reference id, its sequence and the table row it belongs to
	String sequence;
	String refid;
	int tablerow;
        
        public RefSeg(String r, String s, int t){
            sequence = s;
            refid = r;
            tablerow = t;
        }

	
}

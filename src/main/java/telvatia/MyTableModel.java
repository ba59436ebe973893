/*
 * Exposes a list of rows, each a list of cell objects, as a Swing table; the first row fixes the
 * column count and column classes.
 */
package telvatia;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class MyTableModel extends AbstractTableModel{
	
	public String[] colNames = {"AAA","B","C","D","E"};
	public ArrayList<ArrayList<Object>> values = new ArrayList<ArrayList<Object>>();
	
	public ArrayList<Class> types = new ArrayList<Class>();
	
	@Override
	public Class getColumnClass(int columnIndex){
		return types.get(columnIndex);
	}
	
	public MyTableModel(ArrayList<ArrayList<Object>> v){
		values = v;
		// Needs a non-empty v: each column class comes from the first row's cell.
		for(int i = 0; i < v.get(0).size(); i++)
			types.add(values.get(0).get(i).getClass());
	}
	
	public void removeRow(int i){
		values.remove(i);
	}
        
	
	@Override
	public int getRowCount(){
		return values.size();
	}
	@Override
	public int getColumnCount(){
		try{
			// An empty row list reports zero columns instead of throwing.
			return values.get(0).size();
		}catch(IndexOutOfBoundsException e){
			return 0;
		}
	}
	@Override
	public Object getValueAt(int row, int col){
		return values.get(row).get(col);
	}

}

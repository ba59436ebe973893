/*
 * Builds a MyTableModel over two rows of mixed values and checks its row and column counts, cell
 * values and column classes. It also checks how the counts change as rows are removed.
 */
package telvatia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MyTableModelTest {

	@Test
	public void modelOverRows() {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		rows.add(new ArrayList<Object>(Arrays.<Object>asList("ref1", 12, 0.5)));
		rows.add(new ArrayList<Object>(Arrays.<Object>asList("ref2", 7, 0.25)));
		MyTableModel model = new MyTableModel(rows);
		assertEquals(2, model.getRowCount());
		assertEquals(3, model.getColumnCount());
		assertEquals(7, model.getValueAt(1, 1));
		assertEquals(Integer.class, model.getColumnClass(1));
		assertEquals(Double.class, model.getColumnClass(2));
		model.removeRow(0);
		assertEquals("ref2", model.getValueAt(0, 0));
		model.removeRow(0);
		assertEquals(0, model.getRowCount());
		// With no rows left the column count is 0 as well, so it follows the rows rather than
		// being fixed.
		assertEquals(0, model.getColumnCount());
	}
}

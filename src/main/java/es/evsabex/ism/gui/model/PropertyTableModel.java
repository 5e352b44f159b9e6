/*
 * Copies a sorted map's entries into two-cell string rows and serves them to a JTable. The column
 * count follows the names array. AbstractTableModel's default makes every cell non-editable.
 */
package es.evsabex.ism.gui.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.swing.table.AbstractTableModel;

/**
 * A read-only two-column table of names and values, in the order of the sorted map it is given.
 */
public class PropertyTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	/**
	 * Two blank headers until setColumnNames is called; each row always holds exactly two cells.
	 */
	private String[] columnNames = new String[] { "", "" };
	private final List<String[]> rows = new ArrayList<String[]>();

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
		// Makes the JTable rebuild its columns and headers from the new names.
		fireTableStructureChanged();
	}

	public void setProperties(SortedMap<String, String> properties) {
		// Replaces every row, then sends one data-changed event for the whole table.
		this.rows.clear();
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			this.rows.add(new String[] { entry.getKey(), entry.getValue() });
		}
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int column) {
		return this.columnNames[column];
	}

	@Override
	public int getRowCount() {
		return this.rows.size();
	}

	@Override
	public int getColumnCount() {
		return this.columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return this.rows.get(rowIndex)[columnIndex];
	}
}

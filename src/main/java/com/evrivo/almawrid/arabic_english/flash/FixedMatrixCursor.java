package com.evrivo.almawrid.arabic_english.flash;

import android.database.AbstractCursor;

import java.util.ArrayList;

/**
 * A cursor over rows held in memory, like MatrixCursor, whose rows can be dropped with cleanData
 * once the reader is done with them. The values are read as MatrixCursor reads them: numbers are
 * converted, anything else goes through its string form.
 */
public class FixedMatrixCursor extends AbstractCursor {

	private final String[] columnNames;
	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public FixedMatrixCursor(String[] columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * The row must have one value per column, in column order; the array is kept, not copied.
	 */
	public void addRow(Object[] columnValues) {
		if (columnValues.length != columnNames.length)
			throw new IllegalArgumentException("columnNames.length = " + columnNames.length
					+ ", columnValues.length = " + columnValues.length);
		rows.add(columnValues);
	}

	/**
	 * Releases every row: the cursor is empty afterwards.
	 */
	public void cleanData() {
		rows.clear();
	}

	private Object get(int column) {
		checkPosition();
		return rows.get(mPos)[column];
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public String getString(int column) {
		Object value = get(column);
		return value == null ? null : value.toString();
	}

	@Override
	public short getShort(int column) {
		Object value = get(column);
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).shortValue();
		return Short.parseShort(value.toString());
	}

	@Override
	public int getInt(int column) {
		Object value = get(column);
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).intValue();
		return Integer.parseInt(value.toString());
	}

	@Override
	public long getLong(int column) {
		Object value = get(column);
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).longValue();
		return Long.parseLong(value.toString());
	}

	@Override
	public float getFloat(int column) {
		Object value = get(column);
		if (value == null)
			return 0.0f;
		if (value instanceof Number)
			return ((Number) value).floatValue();
		return Float.parseFloat(value.toString());
	}

	@Override
	public double getDouble(int column) {
		Object value = get(column);
		if (value == null)
			return 0.0d;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return Double.parseDouble(value.toString());
	}

	@Override
	public boolean isNull(int column) {
		return get(column) == null;
	}
}

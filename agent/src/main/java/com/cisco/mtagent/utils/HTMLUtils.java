/*
 * Builds HTML tables, or separator-joined text when a separator is given, by appending to a
 * caller-supplied StringBuilder. It also finds a column by name, filters rows by text and escapes
 * HTML markup. A table needs two calls in order: addHTMLTable writes the opening tag, the caption
 * and the header row, and cookRows then sorts the data rows, appends them and closes the table.
 * The public overloads always pass a null separator, so they always produce HTML.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HTMLUtils {

    private static final int ASCENDING = 100;

    /**
     * Returns the index of the first column whose name equals name ignoring case, e.g. "name" in
     * {"id","NAME"} gives 1. Returns -1 when there is no match, and cookRows treats a negative
     * index as "keep the given order".
     */
    public int getColumnIndex(String name, String[] cols) {
        for (int i = 0; i < cols.length; i++) {
            if (name.equalsIgnoreCase(cols[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null filter accepts every row. Otherwise the row passes when the text of any non-null cell
     * contains the filter. When the controller's upper-case flag is on, both sides are
     * upper-cased, so the test ignores case. An empty or all-null row fails.
     */
    public boolean matchFilter(String filter, Object[] rowData) {
        if (filter == null) {
            return true;
        }
        if (Controller.getController().isDoUpperCaseMatch()) {
            filter = filter.toUpperCase();
        }
        for (Object data : rowData) {
            if (data == null) {
                continue;
            }
            String compare = data.toString();
            if (Controller.getController().isDoUpperCaseMatch()) {
                compare = compare.toUpperCase();
            }
            if (data != null && compare.indexOf(filter) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the rows and the closing table tag, so addHTMLTable must already have opened the
     * table in the same buffer.
     */
    public void cookRows(final StringBuilder sbuf, final List<Object[]> rowList, final int sortCol, final boolean reverse) {
        cookRows(sbuf, rowList, sortCol, reverse, null);
    }

    /**
     * A non-negative sortCol sorts the caller's list in place by that column's natural ordering.
     * Every value in that column must therefore be non-null and comparable with the others, or the
     * sort throws. Reversing after the ascending sort gives descending order. A negative sortCol
     * keeps the list as it is and ignores reverse.
     */
    private void cookRows(final StringBuilder sbuf, final List<Object[]> rowList, final int sortCol, final boolean reverse, String csv) {
        if (sortCol >= 0) {
            Collections.sort(rowList, new Comparator<Object>() {

                @Override
                public int compare(Object o1, Object o2) {
                    Object row1Col = ((Object[]) o1)[sortCol];
                    Object row2Col = ((Object[]) o2)[sortCol];

                    return ((Comparable) row1Col).compareTo(row2Col);
                }
            });
            if (reverse) {
                Collections.reverse(rowList);
            }
        }

        for (Object[] row : rowList) {
            addHTMLRow(sbuf, row, csv);
        }
        if (csv == null) {
            sbuf.append("</table>");
        }
    }

    /**
     * In HTML mode each cell goes into a td as written, so a null cell renders as "null" and
     * markup is not escaped. In separator mode an empty cell is replaced by a single space inside
     * the caller's array. Newlines and <br> are removed so that each row stays on one line. There
     * is no trailing separator, e.g. {"a","","b"} with "," gives "a, ,b" plus a newline.
     */
    public void addHTMLRow(StringBuilder sbuf, Object[] row, String csv) {
        String value = null;
        if (csv == null) {
            sbuf.append("<tr>\n");
        }
        for (int m = 0; m < row.length; m++) {
            value = row[m] == null ? "" : row[m].toString();
            if (csv == null) {
                sbuf.append("<td>" + row[m] + "</td>");
            } else {
                if (row[m].toString().length() == 0) {
                    row[m] = " ";
                }
                sbuf.append(row[m].toString().replace("\n", "").replace("<br>", ""));
                if (m < row.length - 1) {
                    sbuf.append(csv);
                }
            }
        }
        if (csv == null) {
            sbuf.append("</tr>\n");
        } else {
            sbuf.append("\n");
        }
    }

    public void addHTMLTable(String title, StringBuilder sbuf, String[] columns) {
        addHTMLTable(title, sbuf, columns, null);
    }

    /**
     * The title is put into the caption unescaped. The column names are then written as an
     * ordinary row of td cells, which forms the header line.
     */
    private void addHTMLTable(String title, StringBuilder sbuf, String[] columns, String csv) {
        if (csv == null) {
            sbuf.append("<table BORDER=\"30\" CELLPADDING=\"10\" CELLSPACING=\"3\" BORDERCOLOR=\"green\">\n");
            sbuf.append("<caption font-size:\"160\"  color:\"green\" >" + title + "</caption>");
        }
        addHTMLRow(sbuf, columns, csv);
    }

    /**
     * Only text containing "<html" (case-sensitive) is escaped; any other text comes back
     * unchanged. Each non-ASCII character, double quote, <, > and & becomes a decimal character
     * reference, e.g. '<' gives "&#60;".
     */
    public String escapeHTML(String s) {
        if (!s.contains("<html")) {
            return s;
        }
        StringBuilder out = new StringBuilder(Math.max(16, s.length()));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 127 || c == '"' || c == '<' || c == '>' || c == '&') {
                out.append("&#");
                out.append((int) c);
                out.append(';');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}

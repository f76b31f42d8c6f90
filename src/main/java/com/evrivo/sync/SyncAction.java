/*
 * Sync action with an int code and a one-letter text form, used to read favorites actions from
 * responses. Two static maps give the lookups from code and from text, filled after the constants
 * exist, and getCode is the reverse of the int map.
 */
package com.evrivo.sync;

import java.util.HashMap;
import java.util.Map;

public enum SyncAction {
    DELETE, ADD, CHANGE;
    private static Map<Integer, SyncAction> map = new HashMap<Integer, SyncAction>();
    private static Map<String, SyncAction> mapString = new HashMap<String, SyncAction>();
    static {
        map.put(0, DELETE);
        mapString.put(DELETE.toString(), DELETE);
        map.put(1, ADD);
        mapString.put(ADD.toString(), ADD);
        map.put(2, CHANGE);
        mapString.put(CHANGE.toString(), CHANGE);
    };
    @Override
    public String toString() {
        // First letter of the name in lower case: DELETE gives "d", ADD "a" and CHANGE "c", the
        // keys that mapString holds.
        return String.valueOf(super.toString().charAt(0)).toLowerCase(); 
    };

    public static SyncAction fromCode(int code) {
        return map.get(code);
    }
    public static SyncAction fromString(String action) {
        // Surrounding whitespace is trimmed; unknown text returns null, and a null argument throws
        // NullPointerException.
        return mapString.get(action.trim());
    }

    public int getCode() {
        // Codes match the entries put in map: 0, 1 and 2; -1 is returned only for a constant
        // outside the switch.
        switch (this) {
        case DELETE:
            return 0;
        case ADD:
            return 1;
        case CHANGE:
            return 2;
        }
        return -1;
    };

}

/*
 * Word record that also carries the sync action for favorites.
 */
package com.evrivo.sync;

public interface IWordFaforitesSync extends IWordSync {
    public SyncAction getAction();
}

// Stand-in for the vendor's cloud backup service, which cannot be had here: the kinds of data it keeps.
package com.elvator.support.auth.syncv1;

public enum SyncType {
	SYNC_BOOK
}

/*
 * Local log content provider for the UART log; it reports AUTHORITY_URI, the content scheme joined
 * with AUTHORITY, as its authority.
 */
package com.beltetec.android.configurator.uart;

import android.net.Uri;

import no.nordicsemi.android.log.localprovider.LocalLogContentProvider;

public class UARTLocalLogContentProvider extends LocalLogContentProvider {

	public static final String AUTHORITY = "no.nordicsemi.android.nrftoolbox.uart.log";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	@Override
	protected Uri getAuthorityUri() {
		return AUTHORITY_URI;
	}
}

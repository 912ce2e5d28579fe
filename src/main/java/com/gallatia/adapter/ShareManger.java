/*
 * Empty class whose only constructor just calls super.
 */
package com.gallatia.adapter;

public class ShareManger {

	public ShareManger() {
		super();
	}

}

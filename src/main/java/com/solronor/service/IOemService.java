/*
 * Reads and updates an Oem object; getOem takes no key.
 */
package com.solronor.service;

import com.solronor.entity.Oem;

public interface IOemService {
	public Oem getOem();

	public int updateOem(Oem oem);
}

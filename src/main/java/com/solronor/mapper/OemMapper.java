/*
 * Reads and updates a single Oem record; getOem takes no key.
 */
package com.solronor.mapper;

import com.solronor.entity.Oem;

public interface OemMapper {

    Oem getOem();

    int updateOem(Oem oem);

}

/*
 * Declares private key storage: save one, list every record with no filter, delete by id.
 */
package com.solronor.mapper;

import com.solronor.entity.SysPrivateKey;

import java.util.List;

public interface SysPrivateMapper {

    int save(SysPrivateKey privateKey);

    List<SysPrivateKey> list();

    void del(int id);

}

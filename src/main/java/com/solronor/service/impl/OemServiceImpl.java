/*
 * Spring service passing getOem and updateOem straight to OemMapper; getOem takes no argument, so
 * the mapper query decides which row it returns.
 */
package com.solronor.service.impl;

import com.solronor.entity.Oem;
import com.solronor.mapper.OemMapper;
import com.solronor.service.IOemService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OemServiceImpl implements IOemService {

    @Autowired
    private OemMapper oemMapper;

    @Override
    public Oem getOem() {
        return oemMapper.getOem();
    }

    @Override
    public int updateOem(Oem oem) {
        return oemMapper.updateOem(oem);
    }
}

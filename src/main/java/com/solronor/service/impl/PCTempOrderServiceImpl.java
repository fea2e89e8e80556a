/*
 * Spring service over PCTempOrderMapper that mirrors the mobile order service. Reads and single
 * inserts delegate directly. savePCTempOrder swaps the user's full list in one transaction: it
 * removes all of that user's rows, then re-adds the given items under that userId.
 */
package com.solronor.service.impl;

import com.solronor.entity.PCTempOrder;
import com.solronor.mapper.PCTempOrderMapper;
import com.solronor.service.IPCTempOrderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PCTempOrderServiceImpl implements IPCTempOrderService {

    @Autowired
    private PCTempOrderMapper pcTempOrderMapper;

    @Override
    public PCTempOrder getById(int id) {
        return pcTempOrderMapper.getById(id);
    }

    @Override
    public List<PCTempOrder> getAllList() {
        return pcTempOrderMapper.getAllList();
    }

    @Override
    public List<PCTempOrder> getListByUserId(int userId) {
        return pcTempOrderMapper.getListByUserId(userId);
    }

    /**
     * Single insert as given; it neither clears existing rows nor sets userId.
     */
    @Override
    public void addPCTempOrder(PCTempOrder pcTempOrder) {
        pcTempOrderMapper.addPCTempOrder(pcTempOrder);
    }

    /**
     * Runs under REQUIRED, so the delete and every insert share one transaction; a runtime
     * exception partway through restores the user's previous rows.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void savePCTempOrder(List<PCTempOrder> pcTempOrders, int userId) {
        // The delete runs before any insert, so an empty list clears the user, and duplicates in
        // the list are each inserted as separate rows.
        pcTempOrderMapper.deleteByUserId(userId);
        for (PCTempOrder pcTempOrder : pcTempOrders) {
            // userId is forced onto each item before insert, so the caller's values on the items
            // are ignored.
            pcTempOrder.setUserId(userId);
            pcTempOrderMapper.addPCTempOrder(pcTempOrder);
        }
    }

    @Override
    public void deleteByUserId(int userId) {
        pcTempOrderMapper.deleteByUserId(userId);
    }
}

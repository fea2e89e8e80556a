/*
 * Spring service over MobileTempOrderMapper. Most methods delegate directly. saveMobileTempOrder
 * replaces a user's whole list in one transaction: it deletes that user's rows, then inserts each
 * given item with userId forced to that user.
 */
package com.solronor.service.impl;

import com.solronor.entity.MobileTempOrder;
import com.solronor.mapper.MobileTempOrderMapper;
import com.solronor.service.IMobileTempOrderService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MobileTempOrderServiceImpl implements IMobileTempOrderService {

    @Autowired
    private MobileTempOrderMapper mobileTempOrderMapper;

    @Override
    public MobileTempOrder getById(int id) {
        return mobileTempOrderMapper.getById(id);
    }

    @Override
    public List<MobileTempOrder> getAllList() {
        return mobileTempOrderMapper.getAllList();
    }

    @Override
    public List<MobileTempOrder> getListByUserId(int userId) {
        return mobileTempOrderMapper.getListByUserId(userId);
    }

    /**
     * Inserts the item as given, without deleting other rows or setting its userId.
     */
    @Override
    public void addMobileTempOrder(MobileTempOrder mobileTempOrder) {
        mobileTempOrderMapper.addMobileTempOrder(mobileTempOrder);
    }

    /**
     * REQUIRED joins the caller's transaction or starts a new one, so the delete and all the
     * inserts commit together; a runtime exception from any insert rolls back the delete as well.
     * Example: a user with 3 rows who saves a list of 2 ends with exactly those 2.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void saveMobileTempOrder(List<MobileTempOrder> mobileTempOrders, int userId) {
        // Deleting first means an empty list leaves the user with no rows; a null list throws at
        // the loop, and the transaction then undoes the delete.
        mobileTempOrderMapper.deleteByUserId(userId);
        for (MobileTempOrder mobileTempOrder : mobileTempOrders) {
            // Each item's userId is overwritten, so items are stored under this user even if they
            // arrived with another id.
            mobileTempOrder.setUserId(userId);
            mobileTempOrderMapper.addMobileTempOrder(mobileTempOrder);
        }
    }

    @Override
    public void deleteByUserId(int userId) {
        mobileTempOrderMapper.deleteByUserId(userId);
    }
}

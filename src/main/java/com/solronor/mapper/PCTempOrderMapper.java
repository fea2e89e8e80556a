/*
 * Declares the same operations for PC temporary orders: fetch by id, fetch all or by user, add
 * one, delete by user id.
 */
package com.solronor.mapper;

import com.solronor.entity.PCTempOrder;

import java.util.List;

public interface PCTempOrderMapper {

    PCTempOrder getById(int id);

    List<PCTempOrder> getAllList();

    List<PCTempOrder> getListByUserId(int userId);

    void addPCTempOrder(PCTempOrder pc);

    void deleteByUserId(int userId);

}

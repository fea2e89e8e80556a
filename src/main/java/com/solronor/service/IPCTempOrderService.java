/*
 * Matches the MobileTempOrder service for PCTempOrder records: lookup by id or user, single
 * insert, list save per user, and deletion by user.
 */
package com.solronor.service;

import com.solronor.entity.PCTempOrder;

import java.util.List;

public interface IPCTempOrderService {
	PCTempOrder getById(int id);
	
	List<PCTempOrder> getAllList();
	
	List<PCTempOrder> getListByUserId(int userId);
	
	void addPCTempOrder(PCTempOrder pcTempOrder);
	
	void savePCTempOrder(List<PCTempOrder> pcTempOrders, int userId);
	
	void deleteByUserId(int userId);
}

/*
 * Declares lookup of MobileTempOrder records by id or user id, single inserts, and a save that
 * takes a whole list together with a user id.
 */
package com.solronor.service;

import com.solronor.entity.MobileTempOrder;

import java.util.List;

public interface IMobileTempOrderService {
	MobileTempOrder getById(int id);
	
	List<MobileTempOrder> getAllList();
	
	List<MobileTempOrder> getListByUserId(int userId);
	
	void addMobileTempOrder(MobileTempOrder mobileTempOrder);
	
	void saveMobileTempOrder(List<MobileTempOrder> mobileTempOrders, int userId);
	
	void deleteByUserId(int userId);
}

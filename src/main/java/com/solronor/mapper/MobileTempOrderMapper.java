/*
 * Declares access to mobile temporary order records: fetch one by id, fetch all or a user's, add
 * one, and delete all of a user's.
 */
package com.solronor.mapper;

import com.solronor.entity.MobileTempOrder;

import java.util.List;

public interface MobileTempOrderMapper {

    MobileTempOrder getById(int id);

    List<MobileTempOrder> getAllList();

    List<MobileTempOrder> getListByUserId(int userId);

    void addMobileTempOrder(MobileTempOrder mobile);

    void deleteByUserId(int userId);

}

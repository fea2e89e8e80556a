/*
 * Inserts SysSendRule records in a batch, updates one rule, and lists or deletes rules by an int
 * id.
 */
package com.solronor.mapper;

import com.solronor.entity.SysSendRule;

import java.util.List;

public interface SysSendRuleMapper {

    void insertBatch(List<SysSendRule> rules);

    void updateRule(SysSendRule sendRule);

    List<SysSendRule> listById(int id);

    void delById(int id);
}

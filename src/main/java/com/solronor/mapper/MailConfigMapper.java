/*
 * Declares create, modify, remove and load operations on MailConfig records by int id, and listing
 * them all or per company id.
 */
package com.solronor.mapper;

import com.solronor.entity.MailConfig;

import java.util.List;

public interface MailConfigMapper {

    int create(MailConfig mailConfig);

    int modify(MailConfig mailConfig);

    int remove(int configId);

    MailConfig load(int configId);

    List<MailConfig> queryAll();

    List<MailConfig> queryAllByCompanyId(int companyId);

}

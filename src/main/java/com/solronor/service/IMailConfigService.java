/*
 * Declares saving, modifying, removing and loading MailConfig entries by int id, plus listing all
 * entries or only those of one company id.
 */
package com.solronor.service;

import com.solronor.entity.MailConfig;

import java.util.List;

public interface IMailConfigService {

	public abstract int save(MailConfig mailConfig);

	public abstract int modify(MailConfig mailConfig);

	public abstract int remove(int id);

	public abstract MailConfig load(int id);

	public abstract List<MailConfig> queryAll();

	public List<MailConfig> queryAllByCompanyId(int companyId);
	
}

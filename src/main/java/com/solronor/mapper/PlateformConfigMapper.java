/*
 * Reads, saves and updates the PlateformConfig of one company, which is looked up by company id.
 */
package com.solronor.mapper;

import com.solronor.entity.PlateformConfig;

public interface PlateformConfigMapper {

    PlateformConfig getConfig(int companyId);

    void saveConfig(PlateformConfig config);

    void updateConfig(PlateformConfig config);

}

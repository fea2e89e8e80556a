/*
 * Plain holder, not persisted, for a template id and name plus templateTypeId and templatePTypeId.
 * It has no JPA annotations, so callers or query mappings must fill it; it is never loaded as an
 * entity.
 */
package com.solronor.entity;

public class TemplateTreeData {
    private int templateId;
    private String templateName;
    /**
     * All four fields are primitives or Strings with no defaults set, so an unset id reads 0 and
     * an unset name reads null.
     */
    private int templateTypeId;
    private int templatePTypeId;

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public int getTemplateTypeId() {
        return templateTypeId;
    }

    public void setTemplateTypeId(int templateTypeId) {
        this.templateTypeId = templateTypeId;
    }

    public int getTemplatePTypeId() {
        return templatePTypeId;
    }

    public void setTemplatePTypeId(int templatePTypeId) {
        this.templatePTypeId = templatePTypeId;
    }
}

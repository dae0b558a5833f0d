/*
 * Collects meta data sets in a HashMap keyed by each bean's code. Adding a bean whose code is
 * already present replaces the earlier bean. It also records a template data set: the last bean
 * added with isTemplateMeta true.
 */
package com.gallarel.istudio.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Meta Information 中 DataSet 集合的 Bean
 * <p>
 * DataSet 可以有多个，而且是以对象的集合的形式出现，因此用 Map 类型的成员变量管理
 */
public class MetaDataSourcesBean {
    // Key:DataSet Code Value:MetaDataSetBean
    private Map<String, MetaDataSetBean> metaDataSetMap;
    private boolean useTemplateMeta = false;
    private String templateMetaKey = "";

    public MetaDataSourcesBean() {
        metaDataSetMap = new HashMap<>();
    }

    public MetaDataSetBean get(String key) {
        return metaDataSetMap.get(key);
    }

    public void add(MetaDataSetBean metaDataset) {
        // HashMap accepts a null key, so a bean whose code was never set is stored under null.
        String key = metaDataset.getCode();
        metaDataSetMap.put(key, metaDataset);
    }

    public void add(MetaDataSetBean metaDataset, boolean isTemplateMeta) {
        String key = metaDataset.getCode();
        // 添加至 Map
        metaDataSetMap.put(key, metaDataset);
        // Passing false leaves any earlier template flag and key unchanged. Once the template flag
        // is set, this class never turns it back to false.
        if (isTemplateMeta) {
            // 使用模板Meta设定
            useTemplateMeta = isTemplateMeta;
            templateMetaKey = key;
        }
    }

    public int size() {
        // The map is created in the constructor, so the normal result is the entry count, 0 when
        // empty.
        if (metaDataSetMap == null) {
            return -1;
        }
        return metaDataSetMap.size();
    }

    public String getTemplateMetaKey() {
        return templateMetaKey;
    }

    public boolean isUseTemplateMeta() {
        return useTemplateMeta;
    }
}

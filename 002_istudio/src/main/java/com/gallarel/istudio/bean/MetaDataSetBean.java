/*
 * Plain holder for one meta data set's code, name, element code list and layout XML. metaCodes and
 * metaName start as empty strings, while code and layoutXml start as null.
 */
package com.gallarel.istudio.bean;

/**
 * Meta Information 中 DataSet 的 Bean
 * <p>
 * DataSet 节点 Bean，包括 getter、setter。
 * MetaDataSetBean 由 MetaDataSourcesBean 保存。
 */
public class MetaDataSetBean {
    /**
     * MetaDataSourcesBean.add uses this value as the map key, so set it before adding the bean
     * there.
     */
    private String code;
    //meta数据集中各个元素的编码集合
    private String metaCodes = "";
    private String metaName = "";
    private String layoutXml;

    public MetaDataSetBean() {
    }

    public String getMetaCodes() {
        return this.metaCodes;
    }

    public void setMetaCodes(String metaCodes) {
        this.metaCodes = metaCodes;
    }

    public String getMetaName() {
        return metaName;
    }

    public void setMetaName(String metaName) {
        this.metaName = metaName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLayoutXml() {
        return layoutXml;
    }

    public void setLayoutXml(String layoutXml) {
        this.layoutXml = layoutXml;
    }
}

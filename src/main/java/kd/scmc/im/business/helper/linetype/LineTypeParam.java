/*
 * Carries the result of a line type lookup: the default line type id, whether that line type is
 * enabled, an id-in filter over the allowed line types and the same ids as a set.
 * BillTypeMaterialHelper builds it from one id list through the constructor, but each setter can
 * replace a part on its own.
 */
package kd.scmc.im.business.helper.linetype;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 路线类型参数实体类
 */
public class LineTypeParam {
    private Long deafaultLineType;
    private boolean isDeafaultEnable;
    private QFilter[] lineTypeQf;
    private Set<Long> lineTypeIds;

    public boolean isDeafaultEnable() {
        return isDeafaultEnable;
    }

    public void setDeafaultEnable(boolean isDeafaultEnable) {
        this.isDeafaultEnable = isDeafaultEnable;
    }

    public void setDeafaultLineType(Long deafaultLineType) {
        this.deafaultLineType = deafaultLineType;
    }

    public void setLineTypeQf(QFilter[] lineTypeQf) {
        this.lineTypeQf = lineTypeQf;
    }

    @SdkDeprecated
    public long getDeafaultLineType() {
        return deafaultLineType;
    }

    public QFilter[] getLineTypeQf() {
        return lineTypeQf;
    }

    @SdkDeprecated
    public Set<Long> getLineTypeIds() {
        return lineTypeIds;
    }

    public void setLineTypeIds(Set<Long> lineTypeIds) {
        this.lineTypeIds = lineTypeIds;
    }

    public LineTypeParam(Long deafaultLineType, boolean isDeafaultEnable, QFilter[] lineTypeQf,
                         Set<Long> lineTypeIds) {
        super();
        this.deafaultLineType = deafaultLineType;
        this.isDeafaultEnable = isDeafaultEnable;
        this.lineTypeQf = lineTypeQf;
        this.lineTypeIds = lineTypeIds;
    }

}

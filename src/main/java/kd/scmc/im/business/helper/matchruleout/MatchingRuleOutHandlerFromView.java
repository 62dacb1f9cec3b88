/*
 * Feeds the matching-rule outbound handler from an open form. Bill and entry data come from the
 * view's model, and only the caller's selected rows are processed.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 匹配规则出库：从界面模型中取选中行的数据
 */
public class MatchingRuleOutHandlerFromView extends MatchingRuleOutHandler {

	public MatchingRuleOutHandlerFromView(IFormPlugin formPlugin, String formid, String entry, String operatekey,
			IFormView view, List<Integer> selectRows) {
		super(formid, entry, operatekey);
		this.formPlugin = formPlugin;
		this.view = view;
		this.model = view.getModel();
		// The row indexes are kept as given by the caller, not derived from the entries.
		this.selectRows = selectRows;
		this.billDynObj = model.getDataEntity(true);
		this.entriesDynObj = model.getEntryEntity(entry);
		this.entryTable = EntityMetadataCache.getDataEntityType(formid).getAllEntities().get(entry).getAlias();
	}

	@Override
	protected Object getEntryValue(String key, int index) {
		// 含实体编码的为分录字段，否则为单据头字段
		if (key.lastIndexOf('.') == -1) {
			return model.getValue(key);
		}
		// Dotted keys are read through the model at the row index, using the key as returned by
		// getPure.
		return model.getValue(getPure(key), index);
	}
}

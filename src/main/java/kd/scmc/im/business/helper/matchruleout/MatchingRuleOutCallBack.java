/*
 * Splits bill entry rows according to matching-rule results: each original row becomes one row per
 * split result, plus an optional shortage row that carries the unmatched quantity. Two paths
 * exist. handleEntry works through a form view's data model, inserting rows, copying BOTP link
 * rows and setting values through DataChangeHelper. handleEntryForDynObj clones rows directly
 * inside a bill DynamicObject, then renumbers seq and recalculates fields. Both paths fill one map
 * per split row (index, row count, quantity, extension values) and hand the list to
 * IInvMatchruleoutExpand plugins as the last step.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.scmc.im.business.helper.DataChangeHelper;
import kd.scmc.im.business.helper.PrecisionAccountHelper;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;
import kd.sdk.scmc.im.extpoint.IInvMatchruleoutExpand;

public class MatchingRuleOutCallBack {

	// 关联字段：即使字段不可复制，拆分时也要复制到新行
	private static final Set<String> relatedSet = new HashSet<>(
			Arrays.asList("mainbillid", "mainbillentryid", "mainbillnumber", "mainbillentity", "srcbillid",
					"srcbillentryid", "srcbillnumber", "srcbillentity", "mainbillentryseq", "srcbillentryseq",
					"srcsysbillentryid", "srcsystem", "srcsysbillno", "srcsysbillid", "conbillentity", "conbillid",
					"conbillnumber", "conbillrownum", "conbillentryid", "kitproducttype", "kitproduct",
					"kittransfermodel", "kitpid", "pricemodel"));

	/**
	 * selectRows and entryInfoList are parallel: the k-th non-empty map describes the row at
	 * selectRows position k. Rows inserted earlier shift later targets down, which is why addRow
	 * is added to every selected index.
	 */
	public static void handleEntry(IFormView view, String formid, String entry, String operatekey,
			List<Integer> selectRows, List<Map<String, Object>> entryInfoList) {

		// The flag is set on the show parameter before any value is changed below, so it is
		// already present while those changes run.
		view.getFormShowParameter().setCustomParam("matchingrule", "1");

		Map<String, String> unitCacheMap = new HashMap<>();
		// INV0009 decides whether an existing unit on a row is kept rather than overwritten by the
		// split result.
		boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
		// 复制字段
		List<String> copyFields = getCopyFields(formid, entry);

		IDataModel model = view.getModel();
		// The true argument asks for the bill together with its entry data before the entry rows
		// are read below.
		model.getDataEntity(true);
		String entrykey_lk = getEntryLinkEntityKey(formid, entry);
		// 分录是否存在BOTP关联关系
		boolean isdraw = isDrawByBOTP(model, entry, entrykey_lk);

		// 拆分期间暂停表格单元格刷新
		EntryGrid entryGrid = (EntryGrid) view.getControl(entry);
		// Cell refresh is paused while rows are inserted; the finally block turns it back on even
		// if a split throws, and updateView then redraws the entry once.
		entryGrid.setStopUpdateCell(true);
		try {
			int addRow = 0;
			int selectRowIndex = 0;
			List<Map<String, Object>> returnRows = new ArrayList<>(entryInfoList.size());
			for (int i = 0; i < entryInfoList.size(); i++) {
				// 按原始行循环，entryInfoMap可能为空Map
				Map<String, Object> entryInfoMap = entryInfoList.get(i);

				int entryIndex = 0;
				int index = 0;
				// An empty map marks a row whose matching failed, so its selectRows slot is
				// consumed without any change to the grid.
				if (entryInfoMap.isEmpty()) {
					// 执行失败的行对应的entryInfoMap为空，selectRows和entryInfoList一一对应，
					// 因此需要让selectRowIndex自增一次，跳过这一行
					selectRowIndex++;
					continue;
				} else {
					String qtyCol = (String) entryInfoMap.get("qtyCol");
					String unitCol = (String) entryInfoMap.get("unitCol");
					boolean isUseAuxQty = (boolean) entryInfoMap.get("isUseAuxQty");
					String dQtyCol = (String) entryInfoMap.get("dQtyCol");
					BigDecimal qty = BigDecimal.ZERO;
					if (entryInfoMap.get("qty") != null) {
						qty = new BigDecimal(entryInfoMap.get("qty").toString());
					}

					// 需要更新到界面缓存的数据
					Map<String, Object> returnRow = new HashMap<>(5);
					returnRow.put("qtyCol", qtyCol);
					returnRow.put("qty", qty);
					// 没有拆分结果的行，只返回行号，拆分行数为0
					if (entryInfoMap.isEmpty()) {
						// 注意selectRows，entryInfoList，returnRows是一一对应的
						int changeIndex = selectRows.get(selectRowIndex) + addRow;
						returnRow.put("returnRowIndex", changeIndex);
						returnRow.put("returnRowNums", 0);
						returnRow.put("expandNeedFieldValues", Collections.emptyMap());
						returnRows.add(returnRow);
						selectRowIndex++;
					} else {
						// Example: selectRows [2,5] where row 2 splits into three; addRow becomes
						// 2, so the second original row is found at 5+2=7.
						index = selectRows.get(selectRowIndex) + addRow;
						List<Map<String, Object>> singleEntryInfoList = (List<Map<String, Object>>) entryInfoMap
								.get("entryInfo");
						// 需拆分行数
						int size = singleEntryInfoList.size();
						DynamicObjectCollection srcEntryLks = null;
						if (isdraw) {
							// The link rows are read from the original row before any insertion,
							// so every new split row can copy the same source links.
							srcEntryLks = getSrcRowRelation(model, entry, selectRows.get(selectRowIndex) + addRow,
									entrykey_lk);
						}
						Boolean saveshortagerow = (Boolean) entryInfoMap.get("saveshortagerow");

						BigDecimal plusQty = new BigDecimal(entryInfoMap.get("plusQty").toString());
						// 保留轧差行且有拆分结果、轧差数量大于0时，需要生成轧差行
						boolean needPlusqtyRow = saveshortagerow && size > 0 && plusQty.compareTo(BigDecimal.ZERO) > 0;
						DynamicObject shortageEntryDyn = null;
						if (needPlusqtyRow) {
							// 先克隆原行，用于生成轧差行
							DynamicObject backSelectEntryDyn = (DynamicObject) model.getEntryEntity(entry).get(index);
							// The clone is taken before the split values are written into this
							// row, so the shortage row keeps the row's original field values.
							shortageEntryDyn = (DynamicObject) OrmUtils.clone(backSelectEntryDyn, false, true);
						} else if (plusQty.compareTo(qty) == 0) {
							// 将原行数量清0
							model.setValue(qtyCol, BigDecimal.ZERO, index);
							if (isUseAuxQty && !StringUtils.isEmpty(dQtyCol)) {
								model.setValue(dQtyCol, BigDecimal.ZERO, index);
							}
							// Because plusQty equals qty in this branch, the returned quantity is
							// always zero here.
							returnRow.put("qty", qty.compareTo(plusQty) == 0 ? BigDecimal.ZERO : qty);
						}

						// The first split result reuses the original row; each later result gets a
						// row inserted directly below the previous one.
						entryIndex = index;
						for (int j = 0; j < size; j++) {
							if (j != 0) {
								// Row insertion and the link copy are grouped inside one
								// beginInit/endInit block, and each inserted row raises addRow for
								// later selected rows.
								model.beginInit();
								model.insertEntryRow(entry, entryIndex);
								// 复制明细行关联关系
								if (isdraw) {
									copyEntryRelation(model, entry, entrykey_lk, entryIndex, srcEntryLks);
								}
								model.endInit();
								addRow++;
							}
							Map<String, Object> entryMap = singleEntryInfoList.get(j);
							// 行没有主键时，使用拆分结果中的entryId
							DynamicObject entryDyn = (DynamicObject) model.getEntryEntity(entry).get(entryIndex);
							// A row without a primary key (null or 0) takes the entryId supplied
							// by the split result.
							Long entryId = (Long) entryDyn.getPkValue();
							if (null == entryId || entryId.equals(0L)) {
								entryId = (Long) entryMap.get("entryId");
								entryDyn.set("id", entryId);
							}

							// index is the original row and entryIndex the row being filled;
							// handleSingleEntry copies from the first into the second when they
							// differ.
							handleSingleEntry(model, index, entryIndex, entryMap, copyFields, qtyCol, unitCol,
									isBaseUtilUpdInv, unitCacheMap);
							entryIndex++;
						}

						// 轧差行放到最后处理
						if (needPlusqtyRow) {
							model.beginInit();
							model.insertEntryRow(entry, entryIndex);
							// 复制明细行关联关系
							if (isdraw) {
								copyEntryRelation(model, entry, entrykey_lk, entryIndex, srcEntryLks);
							}
							model.endInit();
							addRow++;
							handleShortageEntry(formid, entry, model, shortageEntryDyn, entryIndex, qtyCol, plusQty,
									isUseAuxQty);
						}
						returnRow.put("returnRowIndex", index);
						// returnRowNums counts the split rows plus the shortage row, for example 2
						// + 1 = 3.
						returnRow.put("returnRowNums", needPlusqtyRow ? size + 1 : size);
						returnRow.put("expandNeedFieldValues", entryInfoMap.get("expandNeedFieldValues"));
						returnRows.add(returnRow);
						selectRowIndex++;
					}
				}

			}
			// 标记需要数据合法检查
			view.getPageCache().put("CheckDataChange", "true");
			// 调用扩展点
			callMatchruleoutExpand(view, entry, returnRows);
		} finally {
			entryGrid.setStopUpdateCell(false);
		}
		view.updateView(entry);
	}

	/**
	 * 基于单据数据对象执行拆分处理
	 * 
	 * @param formId
	 * @param entry
	 * @param operateKey
	 * @param billDynObj
	 * @param entryInfoList
	 */
	public static void handleEntryForDynamicObj(String formId, String entry, String operateKey,
			DynamicObject billDynObj, List<Map<String, Object>> entryInfoList) {
		// Same split on a bill object without a view; the entry collection is changed in place and
		// no change events are raised.
		boolean isBaseUtilUpdInv = SupplyChainParameterHelper.isEnableScmParam("INV0009");
		boolean isSubEntry = MatchingRuleOutNewHelper.isSubEntry(formId, entry);
		DynamicObjectCollection entries = MatchingRuleOutNewHelper.getEntriesDynObj(formId, billDynObj, entry);
		int entryIndex = 0;
		int addRow = 0;
		List<Map<String, Object>> returnRows = new ArrayList<>(entryInfoList.size());
		String qtyCol = null;
		String unitCol = null;
		for (int i = 0; i < entryInfoList.size(); i++) {
			// 按原始行循环，entryInfoMap可能为空Map
			Map<String, Object> entryInfoMap = entryInfoList.get(i);
			if (entryInfoMap.isEmpty()) {
				// 执行失败的行对应的entryInfoMap为空
				continue;
			}
			qtyCol = (String) entryInfoMap.get("qtyCol");
			unitCol = (String) entryInfoMap.get("unitCol");
			boolean isUseAuxQty = (boolean) entryInfoMap.get("isUseAuxQty");
			String dQtyCol = (String) entryInfoMap.get("dQtyCol");
			BigDecimal qty = BigDecimal.ZERO;
			if (entryInfoMap.get("qty") != null) {
				qty = new BigDecimal(entryInfoMap.get("qty").toString());
			}
			// 需要更新到界面缓存的数据
			Map<String, Object> returnRow = new HashMap<>(5);
			returnRow.put("qtyCol", qtyCol);
			returnRow.put("qty", qty);
			// Unlike handleEntry, the target row is i + addRow, so entryInfoList lines up with the
			// entry rows from position 0, failed rows included. Example: row 0 splits into three
			// (addRow 2), so i=1 maps to row 3.
			int index = i + addRow;
			DynamicObject currentEntry = entries.get(index);
			List<Map<String, Object>> singleEntryInfoList = (List<Map<String, Object>>) entryInfoMap.get("entryInfo");
			// 需拆分行数
			int size = singleEntryInfoList.size();
			Boolean saveShortageRow = (Boolean) entryInfoMap.get("saveshortagerow");
			BigDecimal plusQty = new BigDecimal(entryInfoMap.get("plusQty").toString());
			boolean needPlusqtyRow = saveShortageRow && size > 0 && plusQty.compareTo(BigDecimal.ZERO) > 0;
			// As in handleEntry, the original quantity is cleared only when no shortage row is
			// made and the whole quantity is unmatched.
			if (!needPlusqtyRow && plusQty.compareTo(qty) == 0) {
				// 将原行数量清0
				currentEntry.set(qtyCol, BigDecimal.ZERO);
				if (isUseAuxQty && !StringUtils.isEmpty(dQtyCol)) {
					currentEntry.set(dQtyCol, BigDecimal.ZERO);
				}
				returnRow.put("qty", qty.compareTo(plusQty) == 0 ? BigDecimal.ZERO : qty);
			}

			// The shortage clone is taken before the first split result overwrites currentEntry,
			// so it keeps the original values.
			DynamicObject clonedShortageRow = needPlusqtyRow ? (DynamicObject) OrmUtils.clone(currentEntry, false, true) : null;
			entryIndex = index;
			for (int j = 0; j < size; j++) {
				if (j != 0) {
					// 克隆原行作为新的拆分行
					DynamicObject clonedRow = (DynamicObject) OrmUtils.clone(currentEntry, false, true);
					postProcessClonedRow(formId, clonedRow);
					if (isSubEntry) {
						// For a sub-entry, the helper also receives the new row's offset from the
						// original row before the clone is added to the collection.
						MatchingRuleOutNewHelper.addSubEntryRow(entry, currentEntry, entryIndex - index, clonedRow);
						entries.add(entryIndex, clonedRow);
					} else {
						entries.add(entryIndex, clonedRow);
					}
					addRow++;
				}
				Map<String, Object> entryMap = singleEntryInfoList.get(j);
				DynamicObject entryDyn = (DynamicObject) entries.get(entryIndex);
				handleSingleEntryForDynObj(formId, entryDyn, entryMap, qtyCol, unitCol, isBaseUtilUpdInv, isSubEntry);
				entryIndex++;
			}
			if (needPlusqtyRow) {
				// 数量不足的时候出轧差行
				postProcessClonedRow(formId, clonedShortageRow);
				if (isSubEntry) {
					MatchingRuleOutNewHelper.addSubEntryRow(entry, currentEntry, entryIndex - index,
							clonedShortageRow);
					entries.add(entryIndex, clonedShortageRow);
				} else {
					entries.add(entryIndex, clonedShortageRow);
				}
				addRow++;
				DynamicObject entryDyn = (DynamicObject) entries.get(entryIndex);
				handleShortageEntryForDynObj(formId, entryDyn, qtyCol, plusQty, isSubEntry);
			}
			returnRow.put("returnRowIndex", index);
			returnRow.put("returnRowNums", needPlusqtyRow ? size + 1 : size);
			returnRow.put("expandNeedFieldValues", entryInfoMap.get("expandNeedFieldValues"));
			returnRows.add(returnRow);
		}
		// After any insertion the collection is read again and seq is renumbered from 1, so the
		// inserted rows get continuous sequence numbers.
		if (addRow > 0) {
			entries = MatchingRuleOutNewHelper.getEntriesDynObj(formId, billDynObj, entry);
			for (int k = 0; k < entries.size(); k++) {
				entries.get(k).set("seq", k + 1);
			}
		}
		// qtyCol keeps the value from the last non-empty result; when every row failed it stays
		// blank, and neither recalculation nor the plugin runs.
		if (StringUtils.isNotBlank(qtyCol)) {
			// 触发一下字段计算
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
			// 加载引用数据
			BusinessDataReader.loadRefence(new Object[] { billDynObj }, dataEntityType);
			entries = MatchingRuleOutNewHelper.getEntriesDynObj(formId, billDynObj, entry);
			if (AlgorithmHelper.isSupport(formId, entry)) {
				for (DynamicObject entryDyn : entries) {
					if (StringUtils.isNotBlank(unitCol)) {
						BigDecimal qty = entryDyn.getBigDecimal(qtyCol);
						DynamicObject unit = entryDyn.getDynamicObject(unitCol);
						// The quantity is rounded to the unit's precision before the algorithm
						// recalculates the fields that depend on it.
						qty = PrecisionAccountHelper.dealWithprecision(unit, qty);
						entryDyn.set(qtyCol, qty);
					}
					// Every property returned by the algorithm is written straight back onto the
					// row; a null or empty result leaves the row unchanged.
					Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(formId, entryDyn, qtyCol);
					if (changePropMaps == null || changePropMaps.isEmpty()) {
						continue;
					}
					for (Map.Entry<String, Object> changePropEntry : changePropMaps.entrySet()) {
						String key = changePropEntry.getKey();
						Object value = changePropEntry.getValue();
						entryDyn.set(key, value);
					}
				}
			}
			PluginProxy<IInvMatchruleoutExpand> pluginProxy = PluginProxy.create(new DefaultMatchingRuleOutExpand(),
					IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
			// Plugins receive the bill object and the same returnRows list shape as the view path,
			// through handleAfterForDynObj.
			pluginProxy.callAfter(given -> {
				given.handleAfterForDynObj(formId, entry, billDynObj, returnRows);
				return null;
			});
		}
	}

	/**
	 * 克隆拆分行后处理：调整单/拆卸单的克隆行清空 afterentity 子分录。
	 *
	 * @param formId   单据编码
	 * @param clonedRow 拷贝出来的新增拆分行
	 */
	private static void postProcessClonedRow(String formId, DynamicObject clonedRow) {
		// Only adjustment and disassembly bills are affected: their cloned rows lose the copied
		// afterentity sub-entries.
		if ("im_adjustbill".equals(formId) || "im_disassemblebill".equals(formId)) {
			DynamicObjectCollection afterEntries = clonedRow.getDynamicObjectCollection("afterentity");
			if (afterEntries != null) {
				afterEntries.clear();
			}
		}
	}

	/**
	 * 子分录拆分行数量拆分后，按父行数量重新计算使用率。 仅对子分录生效；主分录直接返回。
	 *
	 * @param isSubEntry 当前分录是否为子分录
	 * @param entryDyn   需要处理的拆分行（原被拆分行 / 新拆分行 / 轧差行均适用）
	 */
	private static void recalcUsageRate(boolean isSubEntry, DynamicObject entryDyn) {
		// Main-entry rows, rows without a parent, a null or zero parent qty and a null qty1 all
		// leave usagerate unchanged.
		if (!isSubEntry) {
			return;
		}
		DynamicObject parentRow = (DynamicObject) entryDyn.getParent();
		if (parentRow == null) {
			return;
		}
		BigDecimal parentQty = parentRow.getBigDecimal("qty");
		BigDecimal subQty = entryDyn.getBigDecimal("qty1");
		if (parentQty == null || parentQty.compareTo(BigDecimal.ZERO) == 0 || subQty == null) {
			return;
		}
		// usagerate is qty1 divided by the parent's qty, to 10 decimal places rounded half up; for
		// example 1 / 4 gives 0.2500000000.
		BigDecimal usageRate = subQty.divide(parentQty, 10, BigDecimal.ROUND_HALF_UP);
		entryDyn.set("usagerate", usageRate);
	}

	/**
	 * Writes one split result onto a row object, skipping the same keys as handleSingleEntry, and
	 * sets the quantity last.
	 */
	private static void handleSingleEntryForDynObj(String formId, DynamicObject entryDyn,
			Map<String, Object> entryMap, String qtyCol, String unitCol, boolean isBaseUtilUpdInv,
			boolean isSubEntry) {
		Long entryId = (Long) entryDyn.getPkValue();
		// 行没有主键时，使用拆分结果中的entryId
		if (null == entryId || entryId.equals(0L)) {
			entryId = (Long) entryMap.get("entryId");
			entryDyn.set("id", entryId);
		}
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
		for (Map.Entry<String, Object> entryAttr : entryMap.entrySet()) {
			String entryKey = entryAttr.getKey();
			Object entryValue = entryAttr.getValue();
			// 启用基本单位更新库存且行上已有单位时，不覆盖单位
			if (isBaseUtilUpdInv && unitCol.equals(entryKey) && entryDyn.get(unitCol) != null) {
				continue;
			}
			if ("materialmasterid".equals(entryKey) || "entryId".equals(entryKey)
					|| "invaccId".equals(entryKey) || qtyCol.equals(entryKey)) {
				continue;
			}
			// A key that has an "_id" property on the bill type is written to that property. For
			// example, a "material" value goes into "material_id", so the raw id is stored rather
			// than an object.
			IDataEntityProperty property = dataEntityType.findProperty(entryKey + "_id");
			if (property != null) {
				entryKey = entryKey + "_id";
			}
			entryDyn.set(entryKey, entryValue);
		}
		// The quantity key must be present in every split result; its value is parsed through
		// toString into a BigDecimal.
		BigDecimal qty = new BigDecimal(entryMap.get(qtyCol).toString());
		entryDyn.set(qtyCol, qty);
		recalcUsageRate(isSubEntry, entryDyn);
	}

	/**
	 * 分录中可复制的字段，以及关联字段，都需要添加到复制字段中
	 * 
	 * @param formid
	 * @param entry
	 * @return
	 */
	private static List<String> getCopyFields(String formid, String entry) {
		// Returns every field of the entry that is marked copyable, plus any field named in
		// relatedSet even when it is not copyable.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formid);

		EntityType enryfield = entityType.getAllEntities().get(entry);
		Map<String, IDataEntityProperty> entryFields = enryfield.getFields();
		List<String> copyFields = new ArrayList<>(entryFields.size());
		for (Map.Entry<String, IDataEntityProperty> entryField : entryFields.entrySet()) {
			String field = entryField.getKey();
			IFieldHandle fieldHandle = (IFieldHandle) entryField.getValue();
			boolean copyable = fieldHandle.isCopyable();
			if (!relatedSet.contains(field) && !copyable) {
				continue;
			}
			copyFields.add(field);
		}
		return copyFields;
	}

	/**
	 * Sets the values without change events first, then copies fields from the original row, and
	 * sets the quantity last with change events on. This ordering means the recalculation
	 * triggered by the quantity sees the other values already in place.
	 */
	private static void handleSingleEntry(IDataModel model, int index, int entryIndex,
			Map<String, Object> entryMap, List<String> copyFields, String qtyCol, String unitCol, boolean isBaseUtilUpdInv,
			Map<String, String> unitCacheMap) {
		for (Map.Entry<String, Object> entryAttr : entryMap.entrySet()) {
			String entryKey = entryAttr.getKey();
			Object entryValue = entryAttr.getValue();
			// 启用基本单位更新库存且已有单位时，不覆盖单位
			if (isBaseUtilUpdInv && unitCol.equals(entryKey) && model.getValue(unitCol) != null) {
				continue;
			}
			if ("materialmasterid".equals(entryKey) || "entryId".equals(entryKey)
					|| "invaccId".equals(entryKey) || qtyCol.equals(entryKey)) {
				continue;
			}
			setValue(model, entryKey, entryValue, entryIndex, false);

		}
		// 新增的拆分行，从原行复制字段
		if (index != entryIndex) {
			for (String copyField : copyFields) {
				// 启用基本单位更新库存时，单位取原行的值
				if (isBaseUtilUpdInv && unitCol.equals(copyField)) {
					Object entryValue = model.getValue(copyField, index);
					setValue(model, copyField, entryValue, entryIndex, false);
				} else {
					// Values already present in the split result take precedence over the copied
					// ones.
					if (entryMap.containsKey(copyField)) {
						continue;
					}
					Object entryValue = model.getValue(copyField, index);
					setValue(model, copyField, entryValue, entryIndex, false);
				}
			}
		}
		BigDecimal qty = new BigDecimal(entryMap.get(qtyCol).toString());
		setValue(model, qtyCol, qty, entryIndex, true);
	}

	/**
	 * Fills the inserted shortage row from the pre-split clone for every entry field the clone
	 * holds, then sets plusQty with change events on.
	 */
	private static void handleShortageEntry(String formid, String entry, IDataModel model,
			DynamicObject shortageEntryDyn, int entryIndex, String qtyCol, BigDecimal plusQty, boolean isUseAuxQty) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formid);
		EntityType enryfield = entityType.getAllEntities().get(entry);
		Map<String, IDataEntityProperty> entryFields = enryfield.getFields();
		for (String field : entryFields.keySet()) {
			if (shortageEntryDyn.containsProperty(field)) {
				setValue(model, field, shortageEntryDyn.get(field), entryIndex, false);
			}
		}
		setValue(model, qtyCol, plusQty, entryIndex, true);
	}

	/**
	 * 轧差行设置数量，子分录时重新计算使用率
	 */
	private static void handleShortageEntryForDynObj(String formId, DynamicObject shortageEntryDyn, String qtyCol,
			BigDecimal plusQty, boolean isSubEntry) {
		shortageEntryDyn.set(qtyCol, plusQty);
		recalcUsageRate(isSubEntry, shortageEntryDyn);
	}

	/**
	 * 判断当前分录是否存在BOTP关联关系
	 * 
	 * @param model
	 * @param entrykey
	 * @param entrykey_lk
	 * @return
	 */
	private static boolean isDrawByBOTP(IDataModel model, String entrykey, String entrykey_lk) {
		// Returns true as soon as any row of the entry has at least one link row. It returns false
		// when the form has no conversion link set, or when the entry has no link property.
		DynamicObjectCollection entrys = model.getEntryEntity(entrykey);
		LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(model.getDataEntityType().getName());
		if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
			return false;
		}
		IDataEntityProperty dataEntityProperty = model.getDataEntityType().findProperty(entrykey_lk);
		if (dataEntityProperty == null) {
			return false;
		}
		for (DynamicObject entry : entrys) {

			DynamicObjectCollection linkColl = entry.getDynamicObjectCollection(entrykey_lk);
			if (linkColl != null && linkColl.size() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up the bill's id with BFTrackerServiceHelper and returns true when the resulting map
	 * is non-empty.
	 */
	private static boolean isDrawByBOTP(String formId, DynamicObject bill) {
		Map<Long, List<BFRow>> bfMap = BFTrackerServiceHelper
				.findDirtSourceBills(formId, new Long[] { bill.getLong("id") });
		return bfMap != null && !bfMap.isEmpty();
	}

	/**
	 * 取得当前分录关联关系属性标识
	 * 
	 * @param formid
	 * @param entrykey
	 * @return
	 */
	private static String getEntryLinkEntityKey(String formid, String entrykey) {
		// Searches all entities, nested ones included, for a link entry whose parent is the given
		// entry. It returns an empty string when there is none.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(formid);
		// 主实体下所有子实体（包括分录中的分录实体）
		Map<String, EntityType> allEntities = mainType.getAllEntities();
		for (EntityType entity : allEntities.values()) {
			if (!(entity instanceof LinkEntryType)) {
				continue;
			}
			if (entrykey.equals(entity.getParent().getName())) {
				return entity.getName();
			}
		}
		return "";
	}

	/**
	 * 取得当前行关联关系
	 * 
	 * @param model
	 * @param entrykey
	 * @param index
	 * @param entrykey_lk
	 * @return
	 */
	private static DynamicObjectCollection getSrcRowRelation(IDataModel model, String entrykey, int index,
			String entrykey_lk) {
		// index is the row position after any earlier insertions, which is how handleEntry passes
		// it.
		DynamicObjectCollection entrys = model.getEntryEntity(entrykey);
		DynamicObject srcEntry = entrys.get(index);
		return srcEntry.getDynamicObjectCollection(entrykey_lk);
	}

	/**
	 * 拆分行后复制对应行关联关系
	 * 
	 * @param model
	 * @param entrykey
	 * @param entrykey_lk
	 * @param entryIndex
	 * @param srcEntryLks
	 */
	private static void copyEntryRelation(IDataModel model, String entrykey, String entrykey_lk, int entryIndex,
			DynamicObjectCollection srcEntryLks) {

		// A null or empty source leaves the new row without link rows.
		if (srcEntryLks == null || srcEntryLks.isEmpty()) {
			return;
		}
		DynamicObject entry = (DynamicObject) model.getEntryEntity(entrykey).get(entryIndex);
		DynamicObjectCollection newEntryLk = entry.getDynamicObjectCollection(entrykey_lk);
		for (DynamicObject srcEntryLk : srcEntryLks) {
			// Each link row is rebuilt with the source's type and its seq, stableid, sbillid and
			// sid values, so the split row points to the same source rows.
			DynamicObject newLk = new DynamicObject(srcEntryLk.getDynamicObjectType());
			newLk.set("seq", srcEntryLk.get("seq"));
			newLk.set(entrykey_lk + "_stableid", srcEntryLk.get(entrykey_lk + "_stableid"));
			newLk.set(entrykey_lk + "_sbillid", srcEntryLk.get(entrykey_lk + "_sbillid"));
			newLk.set(entrykey_lk + "_sid", srcEntryLk.get(entrykey_lk + "_sid"));
			newEntryLk.add(newLk);
		}
	}

	private static void callMatchruleoutExpand(IFormView view, String entrykey,
			List<Map<String, Object>> returnRows) {
		// The default expansion is given to the proxy along with the extension key; plugins
		// receive the view, the entry key and the returnRows list.
		PluginProxy<IInvMatchruleoutExpand> pluginProxy = PluginProxy.create(new DefaultMatchingRuleOutExpand(),
				IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
		pluginProxy.callAfter(given -> {
			given.handleAfter(view, entrykey, returnRows);
			return null;
		});
	}

	/**
	 * Every view-side write goes through DataChangeHelper; the flag decides whether change events
	 * fire.
	 */
	private static void setValue(IDataModel model, String key, Object value, int i, boolean isTriggerChangeEvent) {
		DataChangeHelper.setValue(model, key, value, i, isTriggerChangeEvent);
	}
}

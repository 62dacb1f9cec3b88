/*
 * Completes inventory bills produced by a push-down conversion so that their header and entry
 * fields are usable. afterConvert handles only bills whose "billentry" collection has rows, and
 * runs four steps in order. First setDefultVaule fills a missing bill type, business type,
 * inventory scheme and currency data. Then reCalFields recalculates amounts with the algorithm
 * chosen by the target form id. Next dealEntryScheme fills each row's status, type, owner and
 * keeper from the scheme. Last, each row gets its secondary unit and a quantity conversion that
 * shares one cache across the bill's rows. Separately, handleOperatorByBotp fills the operator,
 * operator group and department on a batch of bills, reusing lookups across the batch.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.EnableStatusEnum;
import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.algorithm.SimpleAlgorithmForBotp;
import kd.scmc.im.business.algorithm.TaxAlgorithmForBotp;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.consts.InvSchemeConst;
import kd.scmc.im.enums.InvalidEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.IMStringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static members and static constants, so calls share no state except the maps passed
 * between methods.
 */
public class ImBillBotpHelp {

	/**
	 * Keys read from the map returned by getExchangeRateMap.
	 */
	private static final String QUOTETYPE = "quoteType";
	private static final String EXCHANGERATE = "exchangeRate";
	/**
	 * Inventory status number that setInvSchemeStatusIfNull treats as replaceable by the scheme's
	 * default status.
	 */
	private static final String SCHEME_ENABLE = "110";

	/**
	 * 专门用于处理转换工具
	 * 
	 * @param tgtMainType
	 * @param bills
	 * @return
	 */
	public static List<DynamicObject> afterConcerts(final String tgtMainType, final List<DynamicObject> bills) {
		// A null or empty list is returned as given, not as a new empty list.
		if (bills == null || bills.isEmpty()) {
			return bills;
		}
		// Output keeps the input order, and afterConvert hands back the same bill object it was
		// given.
		final List<DynamicObject> convertBills = new ArrayList<>(bills.size());
		for (final DynamicObject bill : bills) {
			final DynamicObject afterConvertBill = afterConvert(tgtMainType, bill);
			convertBills.add(afterConvertBill);
		}
		return convertBills;
	}

	/**
	 * 转换后续处理
	 * 
	 * @param tgtMainType 目标单据FormId
	 * @param bill        目标单据
	 * @return 处理后的目标单据
	 */
	public static DynamicObject afterConvert(String tgtMainType, DynamicObject bill) {
		if (bill == null) {
			return bill;
		}
		DynamicObjectCollection entrycols = bill.getDynamicObjectCollection("billentry");
		int size = entrycols.size();
		// Bills without entry rows are returned untouched, with no defaults and no recalculation.
		if (size > 0) {
			// setDefultVaule must run first: it sets invscheme or throws, and dealEntryScheme
			// dereferences that scheme on the next lines.
			setDefultVaule(tgtMainType, bill);
			reCalFields(bill, tgtMainType);
			DynamicObject invScheme = bill.getDynamicObject("invscheme");
			dealEntryScheme(bill, entrycols, invScheme);
			// The same map goes to every row's conversion call, so whatever it stores is reused
			// across rows of this bill but not across bills.
			Map<String, String> cacheMap = new HashMap<String, String>(size);
			for (int rowIndex = 0; rowIndex < size; rowIndex++) {
				DynamicObject entry = entrycols.get(rowIndex);
				// The secondary unit is filled before the conversion call on the same entry, so
				// that call sees the material's auxiliary unit on rows that had none.
				setEntryAuxptyUnit(entry);
				// 换算率换算
				InvBillCalcHelper.entryAuxptyQtyCalc(entry, tgtMainType, cacheMap);
			}
		}
		return bill;
	}

	/**
	 * 初始化没有值的字段或无需计算的字段
	 * 
	 * @param tgtMainType 目标单据FormId
	 * @param obj         目标单据
	 */
	public static void setDefultVaule(String tgtMainType, DynamicObject obj) {
		// 单据类型：如果目标单据为空，则设置第一个单据类型
		Long billTypeId = obj.get("billtype") == null ? null : ((DynamicObject) obj.get("billtype")).getLong("id");
		// When billtype is empty, the first entry of the returned map is used. An empty map makes
		// iterator().next() throw NoSuchElementException.
		if (billTypeId == null) {
			Map<Object, DynamicObject> desBillType = BillTypeHelper.getBillTypesByEntity(tgtMainType);
			DynamicObject defaultBillType = desBillType.entrySet().iterator().next().getValue();
			billTypeId = defaultBillType.getLong("id");
			obj.set("billtype", defaultBillType);
		}
		// 业务类型：如果目标单据为空，则设置单据类型默认的业务类型 ,单据类型的业务类型单一
		DynamicObject bizType = (DynamicObject) obj.get("biztype");
		Long bizTypeId = bizType == null ? null : bizType.getLong("id");
		String bizTypeName = bizType == null ? null : bizType.getString("name");
		// A business type is looked up only when none is set. If the lookup for the bill type
		// returns nothing, bizTypeId stays null and the EMPTY_BIZTYPE error is thrown.
		if (bizType == null) {
			bizType = BizTypeHelper.getBizTypeByBillType(tgtMainType, obj.getDynamicObject("billtype"));
			if (bizType != null) {
				bizTypeId = bizType.getLong("id");
				bizTypeName = bizType.getString("name");
				obj.set("biztype", bizType);
			}
			if (bizTypeId == null) {
				throw new KDBizException(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getEMPTY_BIZTYPE()));
			}
		}
		// 库存方案：为空时根据业务类型获取默认方案
		DynamicObject invScheme = obj.getDynamicObject("invscheme");
		// The default scheme depends on the resolved business type id. On failure, the form id and
		// business type name go into the NO_INVSCHEME message.
		if (invScheme == null) {

			invScheme = InvSchemeHelper.getInvSchemeByEntityAndBizTypeNotAllowManualAdd(tgtMainType, bizTypeId);
			if (invScheme == null) {
				throw new KDBizException(
						CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_INVSCHEME(),
								new Object[] { tgtMainType, bizTypeName }));
			} else {
				obj.set("invscheme", invScheme);
			}
		}
		// Only other-inbound bills get the org's base currency as settlement currency, and the org
		// must be set here. A null map leaves the field empty.
		if ("im_otherinbill".equals(tgtMainType) && obj.get("settlecurrency") == null) {
			Map<String, Long> map = CurrencyHelper
					.getCurrencyAndExRateTableCache((Long) ((DynamicObject) obj.get("org")).getPkValue());
			if (map != null) {
				obj.set("settlecurrency_id", map.get("baseCurrencyID"));
			}
		}
		// Only these three target forms get exchange rate and quotation filling.
		if ("im_purinbill".equals(tgtMainType)
				|| "im_purreceivebill".equals(tgtMainType)
				|| "im_saloutbill".equals(tgtMainType)) {
			handleExRateAndQuotation(obj);
		}

	}

	/**
	 * Fills quotation and exchange rate from the rate table. A rate counts as present only when it
	 * is above zero, so a rate of 0 is looked up again.
	 */
	private static void handleExRateAndQuotation(DynamicObject obj) {
		DynamicObject currency = obj.getDynamicObject("currency");
		DynamicObject settleCurrency = obj.getDynamicObject("settlecurrency");
		Date exrateDate = obj.getDate("exratedate");
		DynamicObject exrateTable = obj.getDynamicObject("exratetable");
		Object quotation = obj.get("quotation");
		Object exRate = obj.get("exchangerate");
		boolean quotationNotNull = quotation != null;
		boolean exRateNotNull = exRate != null && BigDecimal.ZERO.compareTo((BigDecimal) exRate) < 0;
		// If both values are already present, nothing is changed.
		if (quotationNotNull && exRateNotNull) {
			return;
		} else {
			// Any of the four inputs missing means no lookup is possible, so both fields stay as
			// they are.
			if (currency == null || settleCurrency == null || exrateDate == null || exrateTable == null) {
				return;
			}
			Long currencyId = (Long) currency.getPkValue();
			Long settleCurrencyId = (Long) settleCurrency.getPkValue();
			Long exrateTableId = (Long) exrateTable.getPkValue();

			// 非空时，根据汇率报价获取汇率
			if (quotationNotNull) {
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(settleCurrencyId, currencyId,
						exrateTableId, exrateDate, "1".equals(quotation));
				obj.set("exchangerate", exchangeRate);
			} else {
				// Without a quotation, one lookup returns both the quote type and the rate. An
				// empty result leaves the bill unchanged.
				Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(settleCurrencyId,
						currencyId, exrateTableId, exrateDate);
				if (exchangeRateMap.size() == 0) {
					return;
				}
				Object quoteType = exchangeRateMap.get(QUOTETYPE);
				Object exchangeRate = exchangeRateMap.get(EXCHANGERATE);
				if (quoteType != null) {
					obj.set("quotation", (boolean) quoteType ? "1" : "0");
				}
				// An existing positive rate is kept. For example, quotation null and rate 7.1
				// fills only the quotation.
				if (!exRateNotNull) {
					obj.set("exchangerate", exchangeRate);
				}
			}
		}
	}

	/**
	 * 处理单据行上方案字段
	 * 
	 * @param obj       目标单据
	 * @param entrycoll 目标单据行
	 * @param invScheme 单据上的方案
	 */
	public static void dealEntryScheme(DynamicObject obj, DynamicObjectCollection entrycoll,
			DynamicObject invScheme) {
		// Without a service for this bill, no entry field is touched.
		InvSchemeService service = getInvSchemeService(obj);

		if (service == null) {
			return;
		}
		// The scheme is reloaded by primary key with every selector field, so the caller's object
		// only needs its pk. It must not be null.
		invScheme = BusinessDataServiceHelper.loadSingleFromCache(invScheme.getPkValue(), "im_invscheme", InvSchemeConst.getAllSelector());
		// These two flags decide whether the inbound fields, the outbound fields, both or neither
		// are filled on each row.
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		String ownerType = null;
		String keeperType = null;
		DynamicObject invStatus = null;
		DynamicObject defaltInvType = null;
		// 所有者类型、保管者类型、库存状态、库存类型锁定
		Map<Long, List<String>> invTypeMap = new HashMap<Long, List<String>>(16);
		if (isInUpdate) {
			// 所有者类型、保管者类型、库存状态、库存类型锁定
			ownerType = InvSchemeHelper.getDefaultOwnerType(invScheme);
			keeperType = InvSchemeHelper.getDefaultKeeperType(invScheme);
			invStatus = InvSchemeHelper.getDefaultInvStatus(invScheme);
			defaltInvType = InvSchemeHelper.getDefaltInvtype(invScheme);
			invTypeMap.putAll(InvSchemeHelper.getInvTypeMap(invScheme)); 
		}
		// These variables live outside the row loop and are overwritten by rows that carry a type.
		// For example, if row 0 has type A mapped to [x, y] and row 1 has no type, row 1 gets type
		// A, owner type x and keeper type y.
		String outOwnerType = null;
		String outKeeperType = null;
		DynamicObject outInvStatus = null;
		DynamicObject defaultOutInvType = null;
		Map<Long, List<String>> outInvTypeMap = new HashMap<Long, List<String>>(16);
		if (isOutUpdate) {
			outOwnerType = InvSchemeHelper.getDefaultOutOwnerType(invScheme);
			outKeeperType = InvSchemeHelper.getDefaultOutKeeperType(invScheme);
			outInvStatus = InvSchemeHelper.getDefaultOutInvStatus(invScheme);
			defaultOutInvType = InvSchemeHelper.getDefaltOutInvtype(invScheme);
			outInvTypeMap.putAll(InvSchemeHelper.getOutInvType(invScheme)); 
		}
		int size = entrycoll.size();
		for (int rowIndex = 0; rowIndex < size; rowIndex++) {
			DynamicObject entry = entrycoll.get(rowIndex);
			if (isOutUpdate) {
				// 默认的状态情况
				setValueIfNull(entry, "outinvstatus", outInvStatus);
				DynamicObject outInvType = entry.getDynamicObject("outinvtype");
				// 判断当前分录行库存类型是否需要计算所有者、保管者
				if (outInvType != null) {
					long outInvTypeId = outInvType.getLong("id");
					List<String> outOwnerKeeperTypeList = outInvTypeMap.get(outInvTypeId);
					// 如果不为空，表示是要带值
					if (outOwnerKeeperTypeList != null) {
						// The list must hold at least two elements.
						outOwnerType = outOwnerKeeperTypeList.get(0);
						outKeeperType = outOwnerKeeperTypeList.get(1);
					} else {
						// A type missing from the map clears both type values for this row and for
						// later rows that carry no type of their own.
						outOwnerType = null;
						outKeeperType = null;
					}
					defaultOutInvType = outInvType;
				}

				entry.set("outinvtype", defaultOutInvType);
				entry.set("outownertype", outOwnerType);
				entry.set("outkeepertype", outKeeperType);
				DynamicObject owner = entry.getDynamicObject("outowner");
				// An existing owner is kept only if its entity type name equals the row's owner
				// type; otherwise the service supplies a default.
				owner = checkKeeperAndOwnerEqType(owner, outOwnerType);
				// 设置默认所有者
				if (owner == null) {
					// The default depends on the owner type and the row index.
					Object defalutOutOwnerId = service.getDefalutOutOwner(outOwnerType, rowIndex);
					entry.set("outowner_id", defalutOutOwnerId);
				}
				DynamicObject keeper = entry.getDynamicObject("outkeeper");
				keeper = checkKeeperAndOwnerEqType(keeper, outKeeperType);
				// 设置默认保管者
				if (keeper == null) {
					Object defalutOutKeeperId = service.getDefalutOutKeeper(outKeeperType, rowIndex);
					entry.set("outkeeper_id", defalutOutKeeperId);
				}
			}
			if (isInUpdate) {
				// 默认的状态情况
				setValueIfNull(entry, "invstatus", invStatus);
				// setValueIfNull has already filled an empty status. This call additionally
				// replaces a status numbered SCHEME_ENABLE with the non-null scheme default.
				setInvSchemeStatusIfNull(entry, "invstatus", invStatus);
				DynamicObject invType = entry.getDynamicObject("invtype");
				// 判断当前分录行库存类型是否需要计算所有者、保管者
				if (invType != null) {
					long invTypeId = invType.getLong("id");
					List<String> ownerKeeperTypeList = invTypeMap.get(invTypeId);
					// 如果不为空，表示是要带值
					if (ownerKeeperTypeList != null) {
						ownerType = ownerKeeperTypeList.get(0);
						keeperType = ownerKeeperTypeList.get(1);
					} else {
						ownerType = null;
						keeperType = null;
					}
					defaltInvType = invType;
				}
				entry.set("invtype", defaltInvType);
				entry.set("ownertype", ownerType);
				entry.set("keepertype", keeperType);
				DynamicObject owner = entry.getDynamicObject("owner");
				owner = checkKeeperAndOwnerEqType(owner, ownerType);
				// 设置默认所有者
				if (owner == null) {
					Object defalutOwnerId = service.getDefalutOwner(ownerType, rowIndex);
					entry.set("owner_id", defalutOwnerId);
				}
				DynamicObject keeper = entry.getDynamicObject("keeper");
				keeper = checkKeeperAndOwnerEqType(keeper, keeperType);
				// 设置默认保管者
				if (keeper == null) {
					Object defalutKeeperId = service.getDefalutKeeper(keeperType, rowIndex);
					entry.set("keeper_id", defalutKeeperId);
				}
			}
		}

	}

	/**
	 * A null owner stays null. A non-null owner with a null type is cleared, because equals(null)
	 * is false.
	 */
	private static DynamicObject checkKeeperAndOwnerEqType(DynamicObject owner, String ownerType) {
		if (owner != null && !owner.getDataEntityType().getName().equals(ownerType)) {
			owner = null;
		}
		return owner;
	}

	/**
	 * 根据单据得到相应service接口
	 * 
	 * @param obj
	 * @return
	 */
	protected static InvSchemeService getInvSchemeService(DynamicObject obj) {
		return InvSchemeServiceFactory.getService(obj);
	}

	/**
	 * 如果obj的值为空或长度为0，则赋新值
	 * 
	 * @param obj          需要判断的对象，可以是DynamicData或单据上的字段
	 * @param key          主键
	 * @param defaultValue 默认值
	 */
	private static void setValueIfNull(DynamicObject obj, String key, Object defaultValue) {
		// Empty strings count as missing. Non-string values are never replaced.
		Object value = obj.get(key);
		if (value == null) {
			obj.set(key, defaultValue);
		} else if (value instanceof String && StringUtils.isEmpty((String) value)) {
			obj.set(key, defaultValue);
		}
	}

	/**
	 * 当前库存状态为空，或编码为110且有默认值时，采用默认值
	 * 
	 * @param obj          需要判断的对象，可以是DynamicData或单据上的字段
	 * @param key          主键
	 * @param defaultValue 默认值
	 */
	private static void setInvSchemeStatusIfNull(DynamicObject obj, String key, DynamicObject defaultValue) {
		// The default replaces an empty value or a value numbered "110". A null default leaves a
		// "110" status in place.
		DynamicObject value = obj.getDynamicObject(key);
		if (value == null) {
			obj.set(key, defaultValue);
		} else {
			String number = value.getString("number");
			// 编码为110时，用默认值替换
			if ((SCHEME_ENABLE).equals(number)) {
				if (defaultValue != null) {
					obj.set(key, defaultValue);
				}
			}
		}
	}

	/**
	 * 处理除分录行字段的其他字段；本处理在分录行字段赋值完成之后执行的
	 * 
	 * @param obj     目标对象
	 * @param name    目标对象的标识
	 */
	@SdkDeprecated
	public static void reCalFields(DynamicObject obj, String name) {
		DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
		
		// With no entry rows nothing is recalculated.
		if (entrycols.size() > 0) {
			// The switch on a String throws NullPointerException for a null name.
			switch (name) {
			case "im_mdc_ominbill":
			case "im_saloutbill":
			case "im_purinbill":
			case "im_purreceivebill":
			case "im_mdc_omcmplinbill":
			case "im_ospurinbill":
				TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(obj);
				algo.reCalFields();
				break;

			case "im_otherinbill":
			case "im_otheroutbill":
			case "im_productinbill":
			case "im_materialreqoutbill":
			case "im_osmaterialreqoutbill":
				SimpleAlgorithmForBotp simpleAlgo = new SimpleAlgorithmForBotp(obj);
				simpleAlgo.reCalFields();
				break;

			case "im_transdirbill":
			case "im_transinbill":
			case "im_transoutbill":
				// Transfer bills pass "settlescurrency" to the algorithm's constructor as an extra
				// field key.
				SimpleAlgorithmForBotp transAlgo = new SimpleAlgorithmForBotp(obj, "settlescurrency");
				transAlgo.reCalFields();
				break;

			// Forms not listed here are left as they are.
			default:
				break;
			}

		}

	}

	@Deprecated
	public static void setAuxptyUnit(DynamicObjectCollection entrycoll) {
		// Applies setEntryAuxptyUnit to each row.
		for (DynamicObject entry : entrycoll) {
			setEntryAuxptyUnit(entry);
		}
	}

	/**
	 * 若物料的辅助单位有值，且分录的辅单位还为空时，需将物料的辅助单位设置为分录的辅单位
	 * 
	 * @param entry
	 */
	public static void setEntryAuxptyUnit(DynamicObject entry) {
		DynamicObject materialInvInfo = entry.getDynamicObject("material");
		if (materialInvInfo == null) {
			return;
		}

		// The material field holds a record whose masterid is the material itself. A missing
		// masterid is an error rather than a skip.
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
		if (material == null) {
			throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INV()));
		}
		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		if (auxptyUnit == null) {
			return;
		}
		DynamicObject billUnit2nd = entry.getDynamicObject("unit2nd");
		// An existing secondary unit is never overwritten.
		if (billUnit2nd == null) {
			entry.set("unit2nd", auxptyUnit);
		}
	}

	/**
	 * 处理所有经办人信息，简单的下推暂时只处理当前人
	 * 用于处理下推逻辑
	 * @param entitys
	 * @param billEntityType
	 */
	public static void handleOperatorByBotp(ExtendedDataEntity[] entitys, BillEntityType billEntityType) {
		// Both caches live for one call and are shared by all entities. deptMap is keyed by org id
		// plus an operator user id, and operatorMap by org id plus the current user id.
		Map<String, DynamicObject> deptMap = new HashMap<String, DynamicObject>(entitys.length);
		Map<String, Map<Object, DynamicObject>> operatorMap = new HashMap<String, Map<Object, DynamicObject>>(16);
		// A null entity type returns before any bill is touched.
		if (billEntityType == null) {
			return;
		}
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			IDataEntityProperty operatProp = billEntityType.findProperty("operator");
			IDataEntityProperty operatGroupProp = billEntityType.findProperty("operatorgroup");
			IDataEntityProperty deptProp = billEntityType.findProperty("dept");
			DynamicObject org = bill.getDynamicObject("org");
			// Operator handling needs all three properties on the entity type.
			if(null != operatProp && null != operatGroupProp && null != deptProp) {
				// 处理数据，设置经办人数据包含部门
				DynamicObject operator = bill.getDynamicObject("operator");
				// The operator is filled only when the org is set and the operator is empty.
				// Otherwise only the department is derived, and setDept does nothing when the org
				// is null, so it only ever dereferences a non-null operator.
				boolean isNotUpdDept = org == null || operator != null;
				if(!isNotUpdDept) {
					setOperator(bill, org, deptMap, "dept", "operator", "operatorgroup", operatorMap);
				}else {
					setDept(bill, org, deptMap, operator, "dept");
				}
			}
			// 内部调拨单经办人处理--基于相同逻辑，同时处理源组织经办人
			if("im_transdirbill".equals(billEntityType.toString())) {
				DynamicObject outOrg = bill.getDynamicObject("outorg");
				DynamicObject outOperator = bill.getDynamicObject("outoperator");
				boolean isNotUpdOutDept = outOrg == null || outOperator != null;
				if(!isNotUpdOutDept) {
					setOperator(bill, outOrg, deptMap, "outdept", "outoperator", "outoperatorgroup", operatorMap);
				}else {
					setDept(bill, outOrg, deptMap, outOperator, "outdept");
				}
			}
		}
	}
	/**
	 * 部门为空时根据经办人设置部门，部门数据缓存在deptMap中
	 * 
	 * @param bill
	 * @param org
	 * @param deptMap
	 * @param operator
	 * @param deptKey
	 */
	private static void setDept(DynamicObject bill, DynamicObject org, Map<String, DynamicObject> deptMap,
			DynamicObject operator, String deptKey) {
		// The department is filled only when empty and the org is set. The cache key joins the org
		// id with the operator's operatorid primary key.
		DynamicObject dept = bill.getDynamicObject(deptKey);
		if (dept == null && org != null) {
			Long orgId = org.getLong("id");
			String cacheKey = IMStringUtils.append(orgId.toString(),
					new Object[] { operator.getDynamicObject("operatorid").getPkValue() });
			initDeptByOperator(bill, deptMap, orgId, operator, cacheKey, deptKey);
		}

	}

	/**
	 * 当前版本经办人赋值为当前人，但是需要判断是否具有经办人，以及设置组织也可以不一致
	 * 
	 * 
	 * 因为过程需缓存，所以调整成DynamicObject方式
	 * 
	 *
	 * @param bill
	 * @param org
	 * @param deptMap
	 * @param deptKey
	 * @param operatKey
	 * @param operatGroupKey
	 * @param operatorMap
	 */
	private static void setOperator(DynamicObject bill, DynamicObject org, Map<String, DynamicObject> deptMap,
			String deptKey, String operatKey, String operatGroupKey,
			Map<String, Map<Object, DynamicObject>> operatorMap) {
		Long orgId = org.getLong("id");
		DynamicObject dept = bill.getDynamicObject(deptKey);
		// Candidate groups are the org's enabled inventory operator groups, visible through the
		// base data filter.
		QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",
				Long.valueOf(org.getLong("id")));
		QFilter qFilter02 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.INVENTORYGRP.getValue());
		qFilter02.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[] { qFilter01 ,qFilter02});
		// The operator is always the current user, so the cache key joins org id and user id.
		long userId = UserServiceHelper.getCurrentUserId();
		String cacheKey = IMStringUtils.append(orgId.toString(), new Object[] { userId });

		// With no candidate groups the bill is left unchanged, and the operator is not cleared.
		if (map.size() == 0) {
			return;
		} else {
			// Loads the current user's non-invalid operator records in those groups once per org
			// and user within this call.
			Map<Object, DynamicObject> operatorDataMap = operatorMap.get(cacheKey);
			if (operatorDataMap == null) {
				QFilter qFilter1 = new QFilter("operatorgrpid", "in", map.keySet());
				QFilter qFilter2 = new QFilter("operatorid", "=", userId);
				QFilter qFilter3 = new QFilter("invalid", "=", InvalidEnum.NO.getValue());
				operatorDataMap = BusinessDataServiceHelper.loadFromCache("bd_operator",
						"operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
						new QFilter[] { qFilter1, qFilter2, qFilter3 });
				operatorMap.put(cacheKey, operatorDataMap);
			}
			if (operatorDataMap != null && operatorDataMap.size() > 0) {
				// The first record returned is taken as the operator.
				DynamicObject operator = operatorDataMap.entrySet().stream().findFirst().get().getValue();
				bill.set(operatKey, operator);
				DynamicObject operatorGroupV = bill.getDynamicObject(operatGroupKey);
				// An existing group is kept if any of the user's records belongs to it; otherwise
				// it is replaced by the chosen operator's group.
				if (operatorGroupV != null) {
					boolean isExistGroup = false;
					for (Map.Entry<Object, DynamicObject> operatorEntry : operatorDataMap.entrySet()) {
						DynamicObject operatorValue = operatorEntry.getValue();
						if (operatorValue.getLong("operatorgrpid") == operatorGroupV.getLong("id")) {
							isExistGroup = true;
							break;
						}
					}

					if (!isExistGroup) {
						bill.set(operatGroupKey, map.get(operator.getLong("operatorgrpid")));
					}
				} else {
					bill.set(operatGroupKey, map.get(operator.getLong("operatorgrpid")));
				}

				// 空时才设置值
				if (dept == null) {
					initDeptByOperator(bill, deptMap, orgId, operator, cacheKey, deptKey);
				}
			} else {
				// With no matching record, both operator and group are cleared.
				bill.set(operatKey,null);
				bill.set(operatGroupKey,null);
			}

		}

	}

	/**
	 * 根据经办人设置部门信息
	 * 
	 * @param bill
	 * @param deptMap
	 * @param orgId
	 * @param operator
	 * @param cacheKey
	 * @param deptKey
	 */
	private static void initDeptByOperator(DynamicObject bill, Map<String, DynamicObject> deptMap, Long orgId,
			DynamicObject operator, String cacheKey, String deptKey) {
		// A cached department for the same key is reused without another user lookup.
		DynamicObject dept = deptMap.get(cacheKey);
		if (dept != null) {
			bill.set(deptKey, dept);
		} else {
			List<Long> userdeptIds = UserServiceHelper.getUserDepartments(
					(Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.TRUE,
					Boolean.FALSE);
			// The first department id is used, wrapped in a new "bos_org" object with only its id
			// set. A user with no departments leaves the field empty and caches nothing, so the
			// lookup repeats.
			if (userdeptIds != null && userdeptIds.size() > 0) {
				Long deptId = userdeptIds.get(0);
				dept = BusinessDataServiceHelper.newDynamicObject("bos_org");
				dept.set("id", deptId);
				bill.set(deptKey, dept);
				cacheKey = IMStringUtils.append(orgId.toString(),
						new Object[] { operator.getDynamicObject("operatorid").getPkValue() });
				deptMap.put(cacheKey, dept);
			}
		}

	}

}

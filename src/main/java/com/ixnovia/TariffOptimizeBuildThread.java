/*
 * Turns each map in fragment.data into a row map for the optimize list. A map with a name becomes
 * an open-service row, and a map holding a checkTariff ArticleInfo becomes a change-tariff row.
 * The posts from this thread run in order on the handler: show-loading clears the list, notify
 * appends the rows and refreshes the adapter, and hide-loading shows the list.
 */
package com.ixnovia;

import com.ixrara.ixnovia.model.ArticleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds display rows from fragment.data off the handler's thread and posts all view and list
 * changes to the handler.
 */
class TariffOptimizeBuildThread extends Thread {
	final TariffOptimizeFragment fragment;
	final List list;
	// The built rows, which TariffOptimizeNotifyRunnable puts into list.
	final List rows = new ArrayList();

	TariffOptimizeBuildThread(TariffOptimizeFragment fragment, List list) {
		this.fragment = fragment;
		this.list = list;
	}

	@Override
	public void run() {
		// The loading runnable clears the target list, even when data is null.
		this.fragment.handler.post(new TariffOptimizeShowLoadingRunnable(this));

		List data = (List) this.fragment.data;
		if (data != null) {
			int index = 0;
			for (Map map : (List<Map>) data) {
				// index counts from 1, so the third map gets index 3; it advances even for a map
				// that yields a row with nothing else in it.
				index++;

				Map<String, Object> item = new HashMap();
				item.put("index", Integer.valueOf(index));
				if (map.get("name") != null) {
					item.put("bizId", map.get("bizId"));
					item.put("title", "开通" + map.get("name"));
					item.put("tip", map.get("tip"));
					item.put("tipInfo", map.get("tipInfo"));
					item.put("count", map.get("useCount") + "人选择优化");
					item.put("btn", "立即开通");

					Integer openType = (Integer) map.get("openType");
					// openType is expected to be present. 1 maps to the immediate-effect label, 2
					// to the next-month label, and any other value to the unknown label.
					if (openType.intValue() == 1) {
						item.put("openType", "开通即时生效");
					} else if (openType.intValue() == 2) {
						item.put("openType", "开通下月生效");
					} else {
						item.put("openType", "未知");
					}

					item.put("cancelType", map.get("cancelType"));
				} else {
					ArticleInfo tariff = (ArticleInfo) map.get("checkTariff");
					// A map with neither a name nor a checkTariff still adds a row that holds only
					// its index.
					if (tariff != null) {
						item.put("title", "更换资费：" + tariff.getName());
						// A literal "null" tip is replaced by a default suggestion, and on the
						// next lines a null useCount is shown as 0.
						item.put("tip", "null".equals(tariff.getTip()) ? "您的资费还可以更优惠，建议优化您的资费" : tariff.getTip());
						item.put("tipInfo", tariff.getTipInfo());
						item.put("count", tariff.getUseCount() == null ? "0人选择优化" : tariff.getUseCount() + "人选择优化");
						item.put("btn", "查看资费");
						item.put("openType", "开通下月生效");
						item.put("cancelType", Boolean.valueOf(false));
					}
				}
				this.rows.add(item);
			}
			this.fragment.handler.post(new TariffOptimizeNotifyRunnable(this));
		}
		this.fragment.handler.post(new TariffOptimizeHideLoadingRunnable(this));
	}
}

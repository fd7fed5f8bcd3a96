/*
 * Turns Chinese-language phone account text replies into JSONObjects, one public parse method per
 * kind of reply: tariff, monthly bill, balance, total fee, monthly value-added services, points,
 * data packages, and domestic SMS and MMS allowances. Each method finds fixed marker phrases with
 * indexOf, cuts out the text between them, fills a HashMap and wraps it in a JSONObject. Most
 * methods return null when their leading marker is absent. The constructor sets the only shared
 * state, and nothing changes it afterwards, so the methods can be called in any order. The bill,
 * data and SMS/MMS parsers share the private helpers findAmount, toMegabytes and toSmsCount.
 */
package com.ixrara.ixnovia.bill;

import android.util.Log;

import com.ixrara.util.DownloadUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillParser5 {

	/**
	 * Checked in array order by parseTariff, so when several base names appear, the first one in
	 * this array wins.
	 */
	private String[] baseNames = null ;
	private Pattern amountPattern = null ;
	private DecimalFormat decimalFormat = null ;
	
	public BillParser5() {
		
		baseNames = new String[] { "全球通" , "动感地带" , "神州行" } ;
		
		// Not anchored, so it finds the first 1–5 digits, a dot, exactly two decimals and 元
		// anywhere in the text: "话费12.50元" yields "12.50元", and "123456.00元" yields "23456.00元".
		amountPattern = Pattern.compile("\\d{1,5}\\.\\d{2}元") ;
		
		// Used by parseGprsPackage to render megabyte figures with two decimals, e.g. 1.5 becomes
		// "1.50".
		decimalFormat = new DecimalFormat("0.00") ;
	}
	
	/**
	 * Returns the first amountPattern match with its 元 suffix kept, or null for null input or no
	 * match.
	 */
	private String findAmount(String value){
		
		String amount = null;
		
		if (value != null){
			
			Matcher m = amountPattern.matcher(value);
			if (m.find()) {
				
				amount = m.group();	
			}
		}
		return amount;
	}

	//将字符串(如1353K、12M100K等字串)转换成以M为单位的流量
	private double toMegabytes(String value) {

		double result = 0.;
		// An M part is parsed as a whole number and a K part as K/1024: "12M100K" gives 12 +
		// 100/1024 ≈ 12.098, and "1353K" gives about 1.321. Text with neither letter gives 0. A
		// fraction before M makes Integer.parseInt throw NumberFormatException.
		int p = value.indexOf("M");
		if (p != -1) {
			result += Integer.parseInt(value.substring(0, p));
			// K is looked for only after the M, so a K before it is ignored.
			int k = value.indexOf("K", p + 1);
			if (k != -1) {
				result += Double.parseDouble(value.substring(p + 1, k)) / 1024;
			}
		} else {
			p = value.indexOf("K");
			if (p != -1) {
				result += Double.parseDouble(value.substring(0, p)) / 1024;
			}
		}

		return result;
	}

	//将字符串(如1M200K、300K等字串)转换成数量，M按1000计
	private int toSmsCount(String value) {

		// Counts 1M as 1000 units: "1M200K" gives 1200 and "300K" gives 300. Neither letter gives
		// 0, and any non-integer part throws NumberFormatException.
		int result = 0;
		int p = value.indexOf("M");
		if (p != -1) {
			result += Integer.parseInt(value.substring(0, p)) * 1000;
			int k = value.indexOf("K", p + 1);
			if (k != -1) {
				result += Integer.parseInt(value.substring(p + 1, k));
			}
		} else {
			p = value.indexOf("K");
			if (p != -1) {
				result += Integer.parseInt(value.substring(0, p));
			}
		}

		return result;
	}

	public JSONObject parseTariff(String info){
		
		JSONObject object = null ;
		
		// Returns null unless the opened-services header is present. The baseName key is left out
		// when no known base name appears.
		int p1 = info.indexOf("您开通了如下业务") ;
		if( p1 != -1 ) {
			
			Map<String,Object> map = new HashMap<String,Object>() ;
			
			for( String baseName : baseNames ) {
				
				p1 = info.indexOf( baseName ) ;
				if( p1 != -1 ) {
					
					map.put("baseName", baseName) ;
					break ;
				}
			}	
			
			String name = "国内(不含港澳台)长途;" ;
			
			p1 = info.indexOf(name) ;
			if( p1 != -1 ) {
				
				// The tariff name is the text between the long-distance marker and the next ";".
				// With no such ";", tariffName is not set.
				int p2 = info.indexOf(";", p1 + name.length()) ;
				if( p2 != -1 ) {
					
					map.put("tariffName", info.substring( p1 + name.length(), p2) ) ;	
				}	
			}
			
			object = new JSONObject(map) ;
		}	
		return object ;
	}
	
	public JSONObject parseMonthlyBill(final String info , final int year , final int month) {
		
		JSONObject object = null ;
		
		// A non-positive year returns null without reading info. The month is zero-padded, so
		// month 3 of year Y becomes "Y年03月".
		if( year > 0 ) {
			
			final String name = "费用合计" ;
			
			int p1 = info.indexOf(name) ;
			if( p1 != -1 ) {
				
				Map<String,Object> map = new HashMap<String , Object>() ;
				
				StringBuffer buffer = new StringBuffer() ;
				buffer.append(year).append("年") ;
				if( month < 10 ) {
					
					buffer.append("0").append(month) ;
					
				} else {
					
					buffer.append(month) ;
				}	
				buffer.append("月") ;
				map.put("month", buffer.toString()) ;
				map.put("year_int", year ) ;
				map.put("month_int",month) ;
				
				// p2 is not checked. If no 元 follows the total marker, p2 is -1 and substring
				// throws StringIndexOutOfBoundsException.
				int p2 = info.indexOf("元" , p1 + name.length()) ;
						
				map.put("total",  info.substring( p1 + name.length() , p2 )) ;
				
				int p3 = info.indexOf(";查询详细信", p2) ;
				if( p3 != -1 ) {
					
					List<JSONObject> items = new ArrayList<JSONObject>() ;
					
					// p2 + 2 skips the 元 and the one separator character after it. The item list
					// runs up to ";查询详细信", and the "items" key is set only when that terminator
					// exists.
					String [] array = info.substring( p2 + 2, p3).split(";") ;
					for( String ss : array ) {
						
						String amount = findAmount(ss) ;
						if( amount != null ) {
							
							// Segments mentioning 余额 are dropped even when they carry an amount.
							if( ss.indexOf("余额") != -1 ) {
								
								continue ;
							}	
							
							Map<String,Object> property = new HashMap<String,Object>() ;
							
							// The item name is everything before the first amount in the segment.
							// The value has 元 stripped, so "话费12.50元" gives name "话费" and value
							// "12.50".
							int rr = ss.indexOf(amount) ;
									
							String item = ss.substring(0 , rr ) ;
							if( item.indexOf("你本期欠费为") != -1 ) {
								
								item = "本期欠费" ;
							}	
							property.put("name" , item );
							property.put("value", amount.replace("元", "") );
							items.add(new JSONObject(property)) ;
						}	
					}	
					map.put("items", new JSONArray(items))	;
				}	
				object = new JSONObject(map) ;
			}
		}	
		return object ;
	}
	
	/**
	 * 解析通用话费余额为：xxxx元
	 */
	public JSONObject parseBalance(final String info) {
		
		JSONObject object = null ;
		
		final String name = "通用话费余额为：" ;
		
		// Null when the balance marker is absent. When no 元 follows it, the map stays empty but an
		// empty JSONObject is still returned.
		int p1 = info.indexOf(name) ;
		if( p1 != -1 ) {
			
			Map<String,Object> map = new HashMap<String,Object>() ;
			
			int p2 = info.indexOf("元" , p1 + name.length()) ;
			if( p2 != -1 ) {
				
				map.put("balance", info.substring( p1 + name.length(), p2) ) ;

				List<JSONObject> items = new ArrayList<JSONObject>() ;
				Map<String,Object> property = new HashMap<String,Object>() ;
				property.put("name","通用话费余额") ;
				
				property.put("value", info.substring(p1 + name.length() , p2) ) ;
				items.add( new JSONObject(property)) ;
				
				final String name2 = "专款余额为：" ;
				// The earmarked balance is searched only after the general balance's 元. Its
				// closing 元 (p5) is not checked, so a missing one makes substring throw.
				int p4 = info.indexOf(name2, p2) ;
				if( p4 != -1 ) {
					
					int p5 = info.indexOf("元" , p4 + name2.length()) ;
					
					property = new HashMap<String,Object>() ;
					property.put("name","专款余额") ;
					property.put("value", info.substring(p4 + name2.length() , p5) ) ;
					items.add( new JSONObject(property)) ;
				}	
				
				map.put("items", new JSONArray( items ) ) ;
			}	
			
			object = new JSONObject(map) ;
		}	
		return object ;
	}
	
	/**
	 * 解析您的话费总计为：500.00元;包含的内容;查询详细信息
	 */
	public JSONObject parseTotalFee(final String info){
		
		JSONObject object = null ;
		
		final String target = "您的话费总计";
		
		int p1 = info.indexOf(target) ;
		if( p1 != -1 ) {
			
			Map<String,Object> map = new HashMap<String,Object>() ;
			
			// The total ends at the first "元;" after the marker. p2 is unchecked, so without it
			// substring throws. p2 + 2 later skips both of those characters.
			int p2 = info.indexOf("元;", p1 + target.length() ) ;
			
			map.put("total",  info.substring( p1 + target.length(), p2 ) );
			
			int p3 = info.indexOf(";查询详细信息" , p2 ) ;
			if( p3 != -1 ) {
				
				final String items = info.substring( p2 + 2, p3 ) ;
				List<JSONObject> list = new ArrayList<JSONObject>() ;
				
				if( items != null ) {
					
					String [] array = items.split(";") ;
					for( String ss : array ) {
						
						String amount = findAmount(ss) ;
						if( amount != null ) {
							
							// Unlike parseMonthlyBill, the value keeps its 元 suffix, and ":" and
							// "-" are removed from the name.
							Map<String,Object> property = new HashMap<String , Object>() ;
							
							int n = ss.indexOf(amount) ;
							String name = ss.substring( 0, n ) ;
							name = name.replace(":", "");
							name = name.replace("-", "") ;
							property.put("name", name ) ;
							property.put("value", amount) ;
							
							list.add(new JSONObject(property)) ;
						}
					}
				}	
				map.put("items", new JSONArray(list)) ;
			}
			
			object = new JSONObject(map) ;
		}	
		
		return object ;
	}
	
	public JSONObject parseValueAddedServices(final String info) {
		
		JSONObject object = null  ;
		
		final String target = "包月增值业务有" ;
		
		int p1 = info.indexOf(target) ;
		if( p1 != -1 ) {
			
			final String target1 = "业务：" ;
			
			// A "业务：" after the intro selects the numbered-marker layout. Otherwise the colon-list
			// layout in the else branch is tried.
			int p2 = info.indexOf( target1 , p1 ) ;
			
			Map<String,Object> map = new HashMap<String,Object>() ;
			
			if( p2 != -1 ) {
				
				// The end boundary is searched from the start of info, and defaults to the text
				// length. Entries that start at or beyond it are counted in n but not added to
				// items.
				int p3 = info.indexOf("回复“业务序号”") ;
				if( p3 == -1 ) {
					
					p3 = info.length() ;
				}	
				
				final String splite = "\\d{1,2}、" ;
				
				// The returned markers are walked in list order, each one found in info after the
				// previous entry's end. A null or empty list makes the whole method return null.
				List<String> listStr = DownloadUtils.findAllMatches(info, splite) ;
				Log.e("" , "strIndexs=" + listStr ) ;
				
				if( listStr == null || listStr.size() == 0 ) {
					
					return null ;
				}	
				
				String ss = listStr.get(0) ;
				int pp = info.indexOf( ss , p2 ) ;
				
				List<JSONObject> items = new ArrayList<JSONObject>();
				
				int n = 0 ;
				int k = 0 ;
				
				while( pp != -1 ) {
					
					// Each entry runs from just after its marker to the next full-width "；" and is
					// split on the full-width "，". Example: with markers ["1、","2、"] and text
					// "1、彩铃，5元/月；2、报；", the result is items (彩铃, "5") and (报, ""), with n = 2 and
					// k = 1.
					int p4 = info.indexOf("；" , pp ) ;
					if( p4 != -1 ) {
						
						n++ ;
						if( p4 < p3 ) {
							
							String[] str = info.substring( pp + ss.length() , p4 ).split("，") ;
							Map<String,Object> prop = new HashMap<String,Object>() ;
							
							prop.put("index", n ) ;
							
							if( str.length == 2 ) {
								
								str[1] = DownloadUtils.findFirstMatch(str[1] , "\\d+(\\.\\d+)*元") ;
								if( str[1] != null ) {
									
									str[1] = str[1].replace("元", "") ;
								}	
								prop.put( "name" , str[0] ) ;
								prop.put("value", str[1] );
								
								// A zero price counts the entry as free. An entry with no price
								// part is counted as free below too.
								if( str[1] != null && ( str[1].equals("0")|| str[1].equals("0.00") ) ) {
									
									 k++ ;
								}	
								
							} else {
								
								prop.put("name", str[0]) ;
								prop.put("value", "") ;
								k++ ;
							}	
							
							// Replaces the running index with the number in the item's
							// marker.
							prop.put("index", DownloadUtils.toInt( DownloadUtils.findFirstMatch( listStr.get(n - 1), "\\d+"  )) ) ;
							items.add( new JSONObject(prop)) ;
							
						}	
						
						// The next marker is searched from this entry's "；". The loop ends when
						// the markers run out or no "；" remains.
						if( n < listStr.size() ) {
							
							ss = listStr.get(n) ;
							pp = info.indexOf(ss, p4) ;
						} else {
							
							pp = -1 ;
						}	
						
					} else {
						
						pp = -1 ;
					}	
				} 
				
				// "total" is n, which includes entries past the end boundary, so it can exceed the
				// length of "bizs".
				map.put("total", n) ;
				map.put("free", k ) ;
				map.put("bizs", new JSONArray(items) ) ;
				object = new JSONObject(map) ;
				
			} else {
				
				final String target2 = "包月增值业务有：" ;
				
				p2 = info.indexOf(target2 ) ;
				if( p2 != -1 ) {
					
					// This layout reads from after "包月增值业务有：" to the first "。", with line breaks
					// removed, and splits entries on full-width "；".
					int p3 = info.indexOf( "。" , p2) ;
					if( p3 != -1 ) {
						
						p2 += target2.length() ;
						String subs = info.substring( p2 , p3 ) ;
						subs = subs.replace("\r", "").replace("\n", "") ;
						
						List<JSONObject> items = new ArrayList<JSONObject>() ;
						int m = 0 ;
						int k = 0 ;
						
						String [] strArray = subs.split("；") ;
						for( int i = 0 ; i < strArray.length ; i ++ ) {
							
							Map<String,Object> prop = new HashMap<String,Object>() ;
							
							// m counts every piece, including those without "、" that are not
							// added, so "total" can exceed the length of "bizs".
							m ++ ;
							String [] array = strArray[i].split("，") ;
							if( array.length == 2 ) {
								
								int qq = array[0].indexOf("、") ;
								if( qq != -1 ) {
									
									// Here "index" is the raw text before "、", not a number, e.g.
									// "1、彩铃，5元/月" gives index "1", name "彩铃" and value "5".
									prop.put("index", array[0].substring(0, qq)) ;
									prop.put("name", array[0].substring(qq + 1)) ;
									
									if( array[1] != null ) {
										
										array[1] = array[1].replace("元/月", "") ;
									}	
									prop.put( "value", array[1]);
									
									if( array[1] != null && ( array[1].equals("0") || array[1].equals("0.00") ) ) {
										
										k ++ ;
									}	
									items.add( new JSONObject(prop)) ;
								}	
							} else {
								
								int qq = array[0].indexOf("、") ;
								if( qq != -1 ) {
									
									prop.put("index", array[0].substring(0, qq)) ;
									prop.put("name", array[0].substring(qq + 1)) ;
									prop.put( "value", "" );
									
									k ++ ;
									
									items.add( new JSONObject(prop)) ;
								}	
							}	
						}	
						
						map.put("total", m) ;
						map.put("free", k ) ;
						map.put("bizs", new JSONArray(items) ) ;
						
						object = new JSONObject(map) ;
					}	
				}	
			}	
			
		} else {
			
			// When neither intro nor the not-used phrase is present, the method returns null.
			final String target1 = "您未使用包月增值业务" ;
			if( info.indexOf( target1 ) != -1 ) {
				
				Map<String,Object> map = new HashMap<String,Object>() ;
				map.put("total", 0) ;
				map.put("free",  0) ;
				map.put("bizs" , null) ;
				
				return new JSONObject(map) ;
			}	
		}	
		return object ;
	}
	
	/**
	 * 解析可兑换积分为：xxx 或 可兑换M值为：xxx 或 可兑换福分为：xxx
	 */
	public JSONObject parseScore(final String info) {
		
		JSONObject object = null ;
		int p = info.indexOf("可兑换积分为：" ) ;
		if( p == -1 ) {
			
			p = info.indexOf("可兑换M值为：") ;
		}	
		
		if( p == -1 ) {
			
			p = info.indexOf("可兑换福分为：") ;
		}	
		
		if( p != -1 ) {
			
			Map<String,Object> map = new HashMap<String,Object>() ;
			// All three markers are seven characters long, so the first marker's length gives the
			// right offset for any of them. The score is all remaining text with every "。" removed
			// and then trimmed.
			map.put("score", info.substring( p + "可兑换积分为：".length()).replace("。", "").trim()) ;
			object = new JSONObject(map) ;
		}	
		
		return object  ;
	}
	
	public JSONObject parseGprsPackage(final String info) {
		
		JSONObject object = null ;
		
		final String s1 = "您的移动数据流量资费（GPRS）套餐";	
		int p1 = info.indexOf(s1) ;
		
		// The no-resource phrases are checked first and give an empty, non-null object even when a
		// package header is present.
		if( info.indexOf("没有相应的免费资源") != -1 || info.indexOf("您没有办理任何数据流量套餐") != -1 ) {
			
			object = new JSONObject() ;
			
		} else {
			
			if( p1 != -1 ) {
				
				Map<String,Object> map = new HashMap<String,Object>() ;
				
				final String target1 = "套餐数据流量共有" ;
				final String target2 = "剩余流量还有" ;
				
				// 跳过标题及其后的一个字符
				String tt = info.substring( p1 + s1.length() + 1 ) ;
				
				// Each pass reads one package: the name is the text before "套餐数据流量共有", the total
				// runs up to the next ";", and the remainder runs from "剩余流量还有" to the ";" after
				// it.
				int p2 = tt.indexOf(target1) ;
				
				List<JSONObject> items = new ArrayList<JSONObject>() ;
				
				while( p2 != -1 ) {
					
					String name = tt.substring(0 , p2) ;
					
					boolean nextLoop = false ;
					int p3 = tt.indexOf(";" , p2) ;
					if( p3 != -1) {
						
						String total = tt.substring( p2 + target1.length(), p3 )  ;
						
						int p4 = tt.indexOf( target2 , p3 ) ;
						if( p4 != -1 ) {
							
							int p5 = tt.indexOf(";", p4) ;
							if( p5 != -1 ) {
								
								String left = tt.substring( p4 + target2.length(), p5 ) ;
								
								Map<String,Object> item = new HashMap<String , Object>() ;
								
								// Only the name's text before the first space is kept. For "A
								// 套餐数据流量共有1M;剩余流量还有512K;", total 1.00, left 0.50 and used 0.50.
								item.put("name", name.split(" ")[0] ) ;
								double f1 = toMegabytes(left) ;
								item.put("netLave",decimalFormat.format(f1)) ;
								double f2 = toMegabytes(total) ;
								item.put("netTotal", decimalFormat.format(f2)) ;
								item.put("netUse", decimalFormat.format( f2 - f1 )) ;
								
								if( name.indexOf("闲时流量包") != -1 ||  name.indexOf("流量加油包") != -1 ) {	
									
									item.put("attr", "night") ;
								}	
								
								items.add(new JSONObject(item)) ;
								// Cutting tt past the remainder's ";" makes the next package name
								// start right after it. Any missing piece ends the loop through
								// nextLoop.
								tt = tt.substring(p5 + 1) ;
								nextLoop = true ;
								
								p2 = tt.indexOf(target1) ;
							}
						}
					}
					
					if( !nextLoop ) {
						
						p2 = -1 ;
					}	
				}
				 
				if( items.size() > 0 ) {
					
					double netLave = 0 ;
					double netTotal = 0 ;
					double netUse = 0 ;
					
					for( JSONObject item : items ) {
						
						// The sums re-read the already-rounded two-decimal strings, so totals add
						// rounded per-package values. With no packages, an empty object is
						// returned.
						netTotal += item.optDouble("netTotal", 0.0) ;
						netUse   += item.optDouble("netUse", 0.0) ;
						netLave  += item.optDouble("netLave", 0.0) ; 
					}	
					
					map.put("netTotal" ,decimalFormat.format( netTotal ) ) ;
					map.put("netUse"   ,decimalFormat.format( netUse   ) ) ;
					map.put("netLave"  ,decimalFormat.format( netLave  ) ) ;
					
					map.put("netList", new JSONArray(items)) ;
				}	
				
				object = new JSONObject(map) ;
			}	
		}	
		return object ;
	}
	
	public JSONObject parseDomesticMmsPackage(final String info) {
		
		JSONObject object = null ;
		
		final String target = "国内彩信" ;
		
		int p = info.indexOf(target) ;
		
		// The no-resource phrase takes precedence over the MMS marker and gives an empty object.
		if( info.indexOf("没有相应的免费资源") != -1  ) {
			
			object = new JSONObject() ;
		
		} else if( p != -1 ) {
			
			Map<String,Object> map = new HashMap<String,Object>() ;
			
			int q = info.indexOf(";" , p ) ;
			List<JSONObject> smss = new ArrayList<JSONObject>() ;
			
			if( q != -1 ) {
				
				// The name runs from the marker itself up to the next ";", so it includes "国内彩信".
				String name = info.substring(p,q) ;
				
				final String target1 = "总优惠量:" ;
				
				// Total, used and remaining are each found after the previous one and end at the
				// next ";". "总优惠量:1M200K;已使用:200K;剩余:1M;" gives 1200, 200 and 1000.
				int q1 = info.indexOf( target1, q ) ;
				if( q1 != -1 ) {
					
					int q2 = info.indexOf( ";", q1 ) ;
					if( q2 != -1 ) {
						
						String total = info.substring( q1 + target1.length(), q2) ;
						final String target2 = "已使用:" ;
						
						int q3 = info.indexOf( target2, q2 ) ;
						if( q3 != -1 ) {
							
							int q4 = info.indexOf(";", q3) ;
							if( q4 != -1 ) {
								
								String use = info.substring(  q3 + target2.length(), q4) ;
								final String target3 = "剩余:" ;
								
								int q5 = info.indexOf( target3 , q4 ) ;
								if( q5 != -1 ) {
									
									int q6 = info.indexOf( ";" , q5 ) ;
									if( q6 != -1 ) {
										
										String slave = info.substring( q5 + target3.length(), q6 ) ;
										
										Map<String,Object> props = new HashMap<String ,Object>() ;
										
										props.put( "name", name) ;
										props.put("smsLave",toSmsCount(slave) ) ;
										props.put("smsTotal",toSmsCount(total)) ;
										props.put("smsUse",  toSmsCount(use)) ;
										
										smss.add( new JSONObject(props) ) ;
									}	
								}	
							}
						}	
					}	
				}	
			}	
			
			// At most one entry is ever built, so the totals equal that entry. The sms-named keys
			// are used for MMS as well.
			if( smss.size() > 0 ) {
				
				int smsTotal = 0 ;
				int smsUse   = 0 ;
				int smsLave  = 0 ;
				
				for( JSONObject sms : smss ) {
					
					smsTotal += sms.optInt("smsTotal", 0) ;
					smsUse   += sms.optInt("smsUse", 0) ;
					smsLave  += sms.optInt("smsLave", 0) ;
				}	
				
				map.put("smsTotal" ,  smsTotal ) ;
				map.put("smsUse",     smsUse   ) ;
				map.put("smsLave",    smsLave  ) ;
				
				map.put("smsList", new JSONArray( smss ) ) ; 
			}	

			object = new JSONObject(map) ;
		}
		
		return object ;
	}
	
	public JSONObject parseDomesticSmsPackage(final String info) {
		
		JSONObject object = null ;
		
		final String target = "国内短信" ;
		
		int p = info.indexOf(target) ;
		
		// Same steps as parseDomesticMmsPackage, keyed on "国内短信": the no-resource phrase yields an
		// empty object, a missing marker yields null, and at most one entry is read.
		if( info.indexOf("没有相应的免费资源") != -1  ) {
			
			object = new JSONObject() ;
		
		} else if( p != -1 ) {
			
			Map<String,Object> map = new HashMap<String,Object>() ;
			
			int q = info.indexOf(";" , p ) ;
			List<JSONObject> smss = new ArrayList<JSONObject>() ;
			
			if( q != -1 ) {
				
				String name = info.substring(p,q) ;
				
				final String target1 = "总优惠量:" ;
				
				int q1 = info.indexOf( target1, q ) ;
				if( q1 != -1 ) {
					
					int q2 = info.indexOf( ";", q1 ) ;
					if( q2 != -1 ) {
						
						String total = info.substring( q1 + target1.length(), q2) ;
						final String target2 = "已使用:" ;
						
						int q3 = info.indexOf( target2, q2 ) ;
						if( q3 != -1 ) {
							
							int q4 = info.indexOf(";", q3) ;
							if( q4 != -1 ) {
								
								String use = info.substring(  q3 + target2.length(), q4) ;
								final String target3 = "剩余:" ;
								
								int q5 = info.indexOf( target3 , q4 ) ;
								if( q5 != -1 ) {
									
									int q6 = info.indexOf( ";" , q5 ) ;
									if( q6 != -1 ) {
										
										String slave = info.substring( q5 + target3.length(), q6 ) ;
										
										Map<String,Object> props = new HashMap<String ,Object>() ;
										
										props.put( "name", name) ;
										props.put("smsLave",toSmsCount(slave) ) ;
										props.put("smsTotal",toSmsCount(total)) ;
										props.put("smsUse",  toSmsCount(use)) ;
										
										smss.add( new JSONObject(props) ) ;
									}	
								}	
							}
						}	
					}	
				}	
			}	
			
			if( smss.size() > 0 ) {
				
				int smsTotal = 0 ;
				int smsUse   = 0 ;
				int smsLave  = 0 ;
				
				for( JSONObject sms : smss ) {
					
					smsTotal += sms.optInt("smsTotal", 0) ;
					smsUse   += sms.optInt("smsUse", 0) ;
					smsLave  += sms.optInt("smsLave", 0) ;
				}	
				
				map.put("smsTotal" ,  smsTotal ) ;
				map.put("smsUse",     smsUse   ) ;
				map.put("smsLave",    smsLave  ) ;
				
				map.put("smsList", new JSONArray( smss ) ) ; 
			}	

			object = new JSONObject(map) ;
		}
		return object ;
	}
	

}

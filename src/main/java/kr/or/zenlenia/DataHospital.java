/*
 * Carries one hospital record as plain strings, with a getter and setter for each field and no
 * checks; unset fields are null.
 */
package kr.or.zenlenia;

public class DataHospital {
	
	/**
	 * The coordinates and both distance values are strings as well, so any arithmetic or sorting
	 * on them needs parsing first.
	 */
	String idx,hpName,hpAddr,hpTel,hpLatitude,hpLongitude,distance,ndistance;

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = idx;
	}

	public String getHpName() {
		return hpName;
	}

	public void setHpName(String hpName) {
		this.hpName = hpName;
	}

	public String getHpAddr() {
		return hpAddr;
	}

	public void setHpAddr(String hpAddr) {
		this.hpAddr = hpAddr;
	}

	public String getHpTel() {
		return hpTel;
	}

	public void setHpTel(String hpTel) {
		this.hpTel = hpTel;
	}

	public String getHpLatitude() {
		return hpLatitude;
	}

	public void setHpLatitude(String hpLatitude) {
		this.hpLatitude = hpLatitude;
	}

	public String getHpLongitude() {
		return hpLongitude;
	}

	public void setHpLongitude(String hpLongitude) {
		this.hpLongitude = hpLongitude;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getNdistance() {
		return ndistance;
	}

	public void setNdistance(String ndistance) {
		this.ndistance = ndistance;
	}
	
}

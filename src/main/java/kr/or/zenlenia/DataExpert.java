/*
 * Carries one expert record as plain strings, with one getter and setter per field and no checks,
 * so every value stays null until it is set.
 */
package kr.or.zenlenia;

public class DataExpert { 
	
	String expertIdx;
	/**
	 * These fields are package-private, so code in the same package can also read and write them
	 * directly without the accessors.
	 */
	String name,expertImg,genre,hospitalName,clerk,addr,cousult;
	String tname;
	String mode;    
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getTname() {
		return tname;
	}
	public void setTname(String tname) {
		this.tname = tname;
	}
	public String getExpertIdx() {
		return expertIdx;
	}
	public void setExpertIdx(String expertIdx) {
		this.expertIdx = expertIdx;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getExpertImg() {
		return expertImg;
	}
	public void setExpertImg(String expertImg) {
		this.expertImg = expertImg;
	}
	public String getGenre() {
		return genre;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}
	public String getHospitalName() {
		return hospitalName;
	}
	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}
	public String getClerk() {
		return clerk;
	}
	public void setClerk(String clerk) {
		this.clerk = clerk;
	}
	public String getAddr() {
		return addr;
	}
	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getCousult() {
		return cousult;
	}
	public void setCousult(String cousult) {
		this.cousult = cousult;
	}

	
}

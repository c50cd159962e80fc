/*
 * Prints fixed console text in three labelled sections, showing that finally runs after try and
 * that break at i==2 prints only 0 and 1.
 */
package net.dortatra.tools.ftp;

public class TT {

	public static void main(String[] args) {

		new TT().aa();
	}
	
	public void aa(){
		System.out.println("in _aa+++++++++++++++++++");
		try
		{
			System.out.println("aa1111");
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			System.out.println("finally");
		}
		
		System.out.println("\nin _bb+++++++++++++++++++");
		for(int i=0;i<3;i++){
			
			if(i==2){
				break;
			}
			System.out.println(i);
		}
		
		System.out.println("\nin _cc+++++++++++++++++++");
		System.out.println("other111");
		System.out.println("other222");
		System.out.println("dddd");
	}
}

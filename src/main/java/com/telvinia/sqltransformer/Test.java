/*
 * Prints the device SQL that SQLUtil.convertFMSQL2DeviceSQL yields for fixed SELECT, DELETE,
 * UPDATE and INSERT statements, with one static method per statement kind. Each method takes the
 * open database and the prefix to pass on, and prints a start line, one result per statement (null
 * or empty string as is) and an end line.
 */
package com.telvinia.sqltransformer;

import net.sqlcipher.database.SQLiteDatabase;

public class Test {
	
	/**
	 * All the calls share one try block, so an exception escaping one conversion skips the
	 * remaining statements and the end line.
	 */
	public static void select(SQLiteDatabase db,String prefix) {
		try {
			System.out.println("SELECT SQL  conversion starts");

			// A single aliased table with every column aliased, so each explicit alias is kept
			// after the column is wrapped.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select a.name as aname ,a.street as a_street,a.city as acity,a.phone as aphone,a.id as aid from accounts as a where a.id=10",prefix));
			// Two aliased tables with no join in the WHERE part; the FROM list is built from the
			// alias map, so both tables keep their aliases.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select a.name as a_name ,a.street as a_street,a.city as a_city,a.phone as a_phone,a.id as a_id, c.name as c_name,c.street as c_street,c.id as c_id from accounts as a,contacts as c where a.id=10",prefix));

			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"SELECT A.NAME AS  A_NAME, A.STREET AS  A_STREET, A.CITY AS  A_CITY, A.PHONE AS  A_PHONE, A.ID AS  A_ID, C.ACCOUNTS_ID as c_acc_id, C.NAME AS  C_NAME, C.STREET AS  C_STREET, C.AF_ID AS  C_ID  FROM  ACCOUNTS AS A,CONTACTS AS C  WHERE  A.ID=C.ACCOUNTS_ID",prefix));
			// The same join with no column aliases: the bare name after the dot, such as NAME from
			// A.NAME, becomes each column's alias.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"SELECT A.NAME , A.STREET , A.CITY , A.PHONE , A.ID , C.ACCOUNTS_ID , C.NAME , C.STREET , C.ID FROM  ACCOUNTS AS A,CONTACTS AS C  WHERE  A.ID=C.ACCOUNTS_ID",prefix));
			
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"SELECT A.NAME , A.STREET , A.ID , C.ACCOUNTS_ID , C.NAME , C.STREET , C.ID ,L.STATUS,L.DESCRIPTION,L.CONTACTS_ID,L.EMPLOYEES_ID FROM  ACCOUNTS AS A,CONTACTS AS C, LEADS AS L  WHERE  A.ID=C.ACCOUNTS_ID AND A.ID=L.ACCOUNTS_ID",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"SELECT A.DESCRIPTION , A.STATUS , A.PRIORITY ,A.ACCOUNTS_ID ,A.CONTACTS_ID,A.EMPLOYEES_ID FROM   LEADS AS A  WHERE  A.ID=10",prefix));
			
			// Unqualified columns are looked up against the first table in the FROM list, here
			// contacts.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select name ,street,city from contacts where accounts_id=9",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select a.name ,a.street,a.city,a.phone , a.id from accounts as a where a.id=10",prefix));
			// Because "*" is not a plain identifier, it is given no alias.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select * from accounts where id=10",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select name ,street,city,phone,id from accounts where id=10",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select name ,street,city from contacts where name='aaaaa'",prefix));
			// Table names used as qualifiers with one unaliased table: the alias map stays empty,
			// so FROM lists the table without an alias and AF_IS_MODIFIED is unqualified.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select accounts.name,accounts.street,accounts.city,accounts.phone , accounts.id from accounts where accounts.id=10",prefix));
			// With more than one table, each unaliased table maps to itself as its alias, so the
			// FROM list takes the alias path.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"select accounts.name,accounts.street,accounts.city,accounts.phone,accounts.id, contacts.id,contacts.name from accounts,contacts where accounts.id=10 and ",prefix));
			
			System.out.println("SELECT SQL  conversion ends");	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void delete(SQLiteDatabase db,String prefix) {
		try {
			System.out.println("DELETE SQL  conversion starts");
			// The DELETE cases vary the WHERE part: a single key match, two conditions, none at
			// all, and a match on a non-key column.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"Delete from contacts where id=10",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"Delete from contacts  where accounts_id=10 and id=10",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"Delete *from contacts",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"Delete from contacts",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"Delete from contacts  where accounts_id=10 and name='dddd'",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"Delete from contacts  where name='dddd'",prefix));
			System.out.println("DELETE SQL  conversion ends");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	public static void update(SQLiteDatabase db,String prefix) {
		try {
			System.out.println("UPDATE SQL  conversion starts");
			// The UPDATE cases set several columns and filter either on id or on a non-key column
			// such as name.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"update contacts set name='sdfas',city='chennai' ,accounts_id=10 where id=10",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"update leads set description='sdfas',status='ON' ,accounts_id=10 ,contacts_id=10,employees_id=10 where id=10",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"update contacts set name='sdfas',city='chennai' ,accounts_id=10 where name='gggg'",prefix));
			System.out.println("UPDATE SQL  conversion ends");			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	public static void insert(SQLiteDatabase db,String prefix) {
		try {
			System.out.println("INSERT SQL  conversion starts");
			// One INSERT gives values by position with no column list, while the others name their
			// columns.
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"insert into contacts values(1,'sdfas','chennai',10);",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"insert into Contacts(Name,Street,Accounts_ID,email) values('s','a','2','a')",prefix));
			System.out.println(SQLUtil.convertFMSQL2DeviceSQL(db,"insert into Leads(Name,Street,Accounts_ID,Contacts_ID,Employees_ID,email) values('s','a','2','a')",prefix));
			System.out.println("INSERT SQL  conversion ends");
					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public static void main(String... args) {
	}
}

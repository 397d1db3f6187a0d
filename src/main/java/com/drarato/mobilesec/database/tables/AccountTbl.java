package com.drarato.mobilesec.database.tables;

import android.content.Context;

import com.drarato.mobilesec.database.databasable.Databasable;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.helper.HashHelper;

import java.util.List;
import java.util.zip.CRC32;

/*
 * 
 * This class is used to hold information of the online account
 * 
 */
public class AccountTbl implements Databasable {
    
    public static final int UNREGISTERED = 1;
    public static final int HUNG = 2;
    public static final int FREE = 3;
    public static final int LICENCED = 4;
    public static String TABLE_NAME = "AccountTbl";
    public static String[][] TABLE_COLS = {
        { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
        { "typeAccount", "INTEGER NOT NULL" },
        { "crc32Email", "INTEGER" },
        { "md5Email", "TEXT" },
        { "Email", "TEXT" },
        { "crc32Password", "INTEGER" },
        { "md5Password", "TEXT" },
        { "Password", "TEXT" },
        { "PhoneNumber", "TEXT" },
        { "CountryCode", "TEXT" },
        { "UpdatedTime", "INTEGER" },
    };
    // Database ID of this record
    public long id;
    public String Email;
    public long crc32Email;
    public String md5Email;
    public String Password;
    public long crc32Password;
    public String md5Password;
    public String PhoneNumber;
    public String CountryCode;
    public long typeAccount;
    public long UpdatedTime;
    
    public AccountTbl() {
        super();
    }
    
    /*
     * This constructor will be select 1 online account from database or insert
     * new online account in case of this app is run for the first time.
     * 
     * @param Context context : Context
     */
    public AccountTbl(Context context) {
        super();
        List<AccountTbl> accList = (List<AccountTbl>) DatabaseUtils.getSelectionList(
                context,
                AccountTbl.class,
                null,
                null);
        if (accList != null && accList.size() != 0) {
            AccountTbl acc = (AccountTbl) accList.get(0);
            this.id = acc.id;
            this.Email = acc.Email;
            this.crc32Email = acc.crc32Email;
            this.md5Email = acc.md5Email;
            this.Password = acc.Password;
            this.crc32Password = acc.crc32Password;
            this.md5Password = acc.md5Password;
            this.PhoneNumber = acc.PhoneNumber;
            this.CountryCode = acc.CountryCode;
            this.typeAccount = acc.typeAccount;
            this.UpdatedTime = acc.UpdatedTime;
        } else {
            this.UpdatedTime = System.currentTimeMillis();
            this.typeAccount = UNREGISTERED;
            DatabaseUtils.insert(context, this);
        }
    }
    
    /*
     * Update account
     * 
     * @param Context context Context : context
     * 
     * @param String emailAccount : email account
     * 
     * @param String passAccount : password of email account
     * 
     * @output update a online account
     */
    public void update(Context context, int accType, String emailAccount,
            String passAccount, String phoneNumber, String countryCode) {
        CRC32 crc32 = new CRC32();
        this.Email = emailAccount;
        crc32.update(emailAccount.getBytes());
        this.crc32Email = crc32.getValue();
        this.md5Email = HashHelper.md5(emailAccount);
        this.Password = passAccount;
        crc32.update(passAccount.getBytes());
        this.crc32Password = crc32.getValue();
        this.md5Password = HashHelper.md5(passAccount);
        this.PhoneNumber = phoneNumber;
        this.CountryCode = countryCode;
        this.typeAccount = accType;
        this.UpdatedTime = System.currentTimeMillis();
        DatabaseUtils.update(context, this);
        
    }
    
    /*
     * Update phone number
     * 
     * @param Context context : Context
     * 
     * @param String phoneNumber : phone number
     * 
     * @param String countryCode : country code
     * 
     * @output update in Account table
     */
    public void update(Context context, String phoneNumber, String countryCode) {
        this.UpdatedTime = System.currentTimeMillis();
        this.PhoneNumber = phoneNumber;
        this.CountryCode = countryCode;
        
        DatabaseUtils.update(context, this);
    }
    
    /*
     * Update account type
     * 
     * @param Context context : Context
     * 
     * @param int typeAccount : type of account
     * 
     * @output update in Account table
     */
    public void update(Context context, int typeAccount) {
        this.UpdatedTime = System.currentTimeMillis();
        this.typeAccount = typeAccount;
        
        DatabaseUtils.update(context, this);
    }
    
}

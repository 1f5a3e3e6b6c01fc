package com.belsarix.barcodescansdk;

/**
 * Stand-in for the maker's client licensing: it would check that a company and location hold a
 * licence and hand out their key. This project holds no licence for any client, so every client
 * is refused and there is no key.
 */
public class ClientAuth
{
   public void setClient(String company, String location)
   {
      // there is no licence to look up for any client
   }

   public boolean isValid()
   {
      return false;
   }

   public String getLicenseKey()
   {
      return null;
   }

   public String getLicenseCode()
   {
      return null;
   }
}

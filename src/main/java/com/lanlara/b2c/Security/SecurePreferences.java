package com.lanlara.b2c.Security;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// SharedPreferences whose values are kept AES-encrypted in an ordinary preferences file
public class SecurePreferences implements SharedPreferences
    {
    private static final String FILE_NAME       = "secure_prefs";
    private static final String SET_SEPARATOR   = "\u0000";

    private final SharedPreferences mPrefs;
    private final SecretKeySpec mKey;

    public SecurePreferences(Context context)
        {
        mPrefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mKey = new SecretKeySpec(sha256(context.getPackageName() + androidId), 0, 16, "AES");
        }

    private static byte[] sha256(String text)
        {
        try
            {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            }
        catch (Exception e)
            {
            throw new IllegalStateException(e);
            }
        }

    private String encrypt(String plain)
        {
        try
            {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes("UTF-8"));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
            }
        catch (Exception e)
            {
            throw new IllegalStateException(e);
            }
        }

    private String decrypt(String stored)
        {
        if (stored == null)
            {
            return null;
            }
        try
            {
            byte[] all = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
            }
        catch (Exception e)
            {
            return null;
            }
        }

    @Override
    public Map<String, ?> getAll()
        {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet())
            {
            all.put(entry.getKey(), decrypt(String.valueOf(entry.getValue())));
            }
        return all;
        }

    @Override
    public String getString(String key, String defValue)
        {
        String value = decrypt(mPrefs.getString(key, null));
        return value != null ? value : defValue;
        }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
        {
        String value = getString(key, null);
        if (value == null)
            {
            return defValues;
            }
        Set<String> values = new HashSet<>();
        for (String item : value.split(SET_SEPARATOR, -1))
            {
            if (!item.isEmpty())
                {
                values.add(item);
                }
            }
        return values;
        }

    @Override
    public int getInt(String key, int defValue)
        {
        String value = getString(key, null);
        return value != null ? Integer.parseInt(value) : defValue;
        }

    @Override
    public long getLong(String key, long defValue)
        {
        String value = getString(key, null);
        return value != null ? Long.parseLong(value) : defValue;
        }

    @Override
    public float getFloat(String key, float defValue)
        {
        String value = getString(key, null);
        return value != null ? Float.parseFloat(value) : defValue;
        }

    @Override
    public boolean getBoolean(String key, boolean defValue)
        {
        String value = getString(key, null);
        return value != null ? Boolean.parseBoolean(value) : defValue;
        }

    @Override
    public boolean contains(String key)
        {
        return mPrefs.contains(key);
        }

    @Override
    public Editor edit()
        {
        return new SecureEditor(mPrefs.edit());
        }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
        {
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
        }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
        {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        }

    // ==========================================================================

    private class SecureEditor implements Editor
        {
        private final Editor mEditor;

        SecureEditor(Editor editor)
            {
            mEditor = editor;
            }

        @Override
        public Editor putString(String key, String value)
            {
            if (value == null)
                {
                mEditor.remove(key);
                }
            else
                {
                mEditor.putString(key, encrypt(value));
                }
            return this;
            }

        @Override
        public Editor putStringSet(String key, Set<String> values)
            {
            return putString(key, values == null ? null : String.join(SET_SEPARATOR, values));
            }

        @Override
        public Editor putInt(String key, int value)
            {
            return putString(key, String.valueOf(value));
            }

        @Override
        public Editor putLong(String key, long value)
            {
            return putString(key, String.valueOf(value));
            }

        @Override
        public Editor putFloat(String key, float value)
            {
            return putString(key, String.valueOf(value));
            }

        @Override
        public Editor putBoolean(String key, boolean value)
            {
            return putString(key, String.valueOf(value));
            }

        @Override
        public Editor remove(String key)
            {
            mEditor.remove(key);
            return this;
            }

        @Override
        public Editor clear()
            {
            mEditor.clear();
            return this;
            }

        @Override
        public boolean commit()
            {
            return mEditor.commit();
            }

        @Override
        public void apply()
            {
            mEditor.apply();
            }
        }
    }

/*
 * Checks ConfigLoader.getDefaultEntity against the shipped acs_st_config.ini, and checks its
 * static cache.
 */
package com.oppo.acs.st.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.oppo.acs.st.entity.STConfigEntity;
import com.oppo.acs.st.entity.STConfigListEntity;
import com.oppo.acs.st.entity.STStrategyEntity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statistics config parsed from the shipped asset acs_st_config.ini. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    @Test
    public void defaultEntityIsParsedFromTheShippedAssetAndCached() throws Exception {
        // The cache is static and lives on from test to test: empty it to see the first load.
        Field cache = ConfigLoader.class.getDeclaredField("defaultEntity");
        cache.setAccessible(true);
        cache.set(null, null);
        // With the cache empty, a null context yields null instead of a config.
        assertNull(ConfigLoader.getDefaultEntity(null));

        STConfigEntity entity = ConfigLoader.getDefaultEntity(RuntimeEnvironment.getApplication());
        assertEquals(0, entity.code);
        assertEquals("ok", entity.msg);
        STStrategyEntity strategy = entity.data.strategy;
        // This shipped interval of 3 seconds is what makes StatUtils' timer fire every 3000 ms.
        assertEquals(3, strategy.frequencyTime);
        assertEquals(20, strategy.batchNums);
        assertEquals(Arrays.asList("appId", "sdkVersion"), strategy.headKeys);
        assertEquals(Arrays.asList("dataType", "time"), strategy.bodyKeys);
        // Exactly two dataTypes, game and pay, are keys of metaMap.
        assertEquals(2, entity.data.metaMap.size());
        STConfigListEntity game = entity.data.metaMap.get("game");
        assertEquals("game", game.dataType);
        assertEquals("http://127.0.0.1:18090/st/game", game.url);
        // An uploadFlag of 1 is what lets doReport send the game events.
        assertEquals(1, game.uploadFlag);
        assertEquals(Arrays.asList("event", "time"), game.eventKeys);
        assertEquals("http://127.0.0.1:18090/st/pay", entity.data.metaMap.get("pay").url);

        // Later calls return the cached instance, even with a null context, so the asset is parsed
        // only once.
        assertSame(entity, ConfigLoader.getDefaultEntity(RuntimeEnvironment.getApplication()));
        assertSame(entity, ConfigLoader.getDefaultEntity(null));
    }
}

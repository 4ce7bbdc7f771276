/*
 * Maps each supported site key to the BaseSiteParser subclass that handles it, so a parser class
 * can be found from a key and a key from a class.
 */
package com.elvator.crawlerbook.parser;

public enum SiteStrategy {
    AiqidianzishuStrategy(AiqidianzishuStrategy.class),
    BixiawenxueStrategy(BixiawenxueStrategy.class),
    ChangfengwenxueStrategy(ChangfengwenxueStrategy.class),
    DajiadushuyuanStrategy(DajiadushuyuanStrategy.class),
    DingdianxueStrategy(DingdianxueStrategy.class),
    JiujiuxiaoshuoStrategy(JiujiuxiaoshuoStrategy.class),
    JunzijuyiStrategy(JunzijuyiStrategy.class),
    ShuhahaStrategy(ShuhahaStrategy.class),
    SuimengxiaoshuoStrategy(SuimengxiaoshuoStrategy.class),
    /**
     * For these two keys the parser class name differs from the key name, unlike the other
     * constants.
     */
    YisouxiaoshuoStrategy(BookSiteParser.class),
    Zei8Strategy(PlaceholderParser.class),
    BiqugeStrategy(BiqugeStrategy.class);

    private final Class<? extends BaseSiteParser> strategyClass;

    SiteStrategy(Class<? extends BaseSiteParser> strategyClass) {
        this.strategyClass = strategyClass;
    }

    /**
     * Linear search by class identity; returns the first constant whose class matches, or null
     * when none does.
     */
    public static SiteStrategy fromStrategyClass(Class<? extends BaseSiteParser> strategyClass) {
        for (SiteStrategy strategy : values()) {
            if (strategy.getStrategyClass() == strategyClass) {
                return strategy;
            }
        }
        return null;
    }

    public Class<? extends BaseSiteParser> getStrategyClass() {
        return strategyClass;
    }


}

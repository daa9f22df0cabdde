/*
 * Builds javascript: URLs that hide, restyle or rewrite parts of a loaded page once a WebView
 * loads them. Each static method puts its arguments directly into the text of an immediately
 * invoked function. The methods keep no state, so they can be called in any order. Each script
 * looks up one node and acts on it. If the lookup finds nothing, the script throws inside the page
 * and leaves the page unchanged.
 */
package co.telnofen.bxsdkdemo.ui.util;

/**
 * 注入页面的 js代码
 */
public class JS {

    //隐藏页面里的元素 js代码
    public static String getHideNodeByClassName(String clsName) {

        // The added dot makes querySelector read the name as a class selector, so "tip" becomes
        // ".tip" and only the first match is hidden.
        clsName = "." + clsName;
        String js = "javascript:(function() { var node = document.querySelector('" + clsName + "');node.style.display=\"none\";})()";

        return js;
    }
    //隐藏页面里的元素 js代码
    public static String getHideNodeByTagName(String tagName) {

        // Index [0] means only the first element with this tag is hidden, for example the first
        // aside.
        String js = "javascript:(function() { var node = document.getElementsByTagName('" + tagName + "')[0];node.style.display=\"none\";})()";

        return js;
    }

    //修改底部导航项宽度 js代码
    public static String getChangeFooterItemWidth(int index) {

        // The index counts li elements from 0 across the first footer, so 1 picks the second item;
        // four items at 25% fill the row.
        String js = "javascript:(function() { var node = document.getElementsByTagName('footer')[0].getElementsByTagName('li')[" + index + "];node.style.width='25%';})()";

        return js;
    }

    //隐藏页面里的元素 js代码
    public static String getHideNodeByClassName(String clsName, int index) {

        // getElementsByClassName takes the bare class name with no dot, and index 1 hides the
        // second match in document order.
        String js = "javascript:(function() { var node = document.getElementsByClassName('" + clsName + "')[" + index + "];node.style.display= 'none';})()";

        return js;
    }

    //隐藏页面里的元素 js代码
    public static String getHideNodeByClassName(String parentClsName, String clsName, int index) {

        parentClsName = "." + parentClsName;
        // Only the first element with the parent class is searched, and the index counts class
        // matches inside it.
        String js = "javascript:(function() { var node = document.querySelector('" + parentClsName + "').getElementsByClassName('" + clsName + "')[" + index + "];node.style.display= 'none';})()";

        return js;
    }

    //隐藏页面里的元素 js代码
    public static String getHideNodeByClassAndTagName(String parentClsName, String tagName, int index) {

        parentClsName = "." + parentClsName;
        // The index counts tag matches inside the first element with the parent class only.
        String js = "javascript:(function() { var node = document.querySelector('" + parentClsName + "').getElementsByTagName('" + tagName + "')[" + index + "];node.style.display= 'none';})()";

        return js;
    }

    //修改页面里元素的样式 js代码
    public static String getChangeCSSByClassAndTagName(String parentClsName, String tagName, int index, String css) {

        // The dot is added inside the selector here, so pass parentClsName bare; css is appended
        // to cssText, so earlier inline declarations stay unless css overrides them.
        String js = "javascript:(function() { var node = document.querySelector('." + parentClsName + "').getElementsByTagName('" + tagName + "')[" + index + "];node.style.cssText += '" + css + "';})()";

        return js;
    }

    //隐藏页面里的元素 js代码
    public static String getHideNodeById(String id) {

        // The id is passed without a "#", because getElementById takes the plain id.
        String js = "javascript:(function() { var node = document.getElementById('" + id + "');node.style.display=\"none\";})()";

        return js;
    }

    //替换页面里的元素内内容 js代码
    public static String getReplaceTitleByClassName(String clsName, String title) {

        clsName = "." + clsName;
        // Setting innerText replaces every child of the first match with plain text, so markup in
        // title is shown as text and not parsed.
        String js = "javascript:(function() { var node = document.querySelector('" + clsName + "');node.innerText ='" + title + "';})()";

        return js;
    }


    //替换页面里的元素内内容 js代码
    public static String getReplaceInnerHTMLByClassName(String clsName, String title, String newTitle) {

        clsName = "." + clsName;
        // A string pattern makes replace change only the first occurrence inside the first match's
        // HTML; the two texts are placed between double quotes.
        String js = "javascript:(function() { var nodeTemp = document.querySelector('" + clsName + "');nodeTemp.innerHTML = nodeTemp.innerHTML.replace(\"" + title + "\",\"" + newTitle + "\");})()";

        return js;
    }

    //替换页面里的元素内内容 js代码
    public static String getReplaceInnerHTMLByClassName(String clsName, int index, String title, String newTitle) {

        // This works like the selector version, but the node is chosen by bare class name and
        // index, and again only the first occurrence changes.
        String js = "javascript:(function() { var nodeTemp = document.getElementsByClassName('" + clsName + "')[" + index + "];nodeTemp.innerHTML = nodeTemp.innerHTML.replace(\"" + title + "\",\"" + newTitle + "\");})()";

        return js;
    }

    //设置页面里元素内链接的属性 js代码
    public static String getResetAttributeByClassName(String clsName, int index, String title, String newTitle) {

        // This targets the first link inside the indexed element; title is the attribute name and
        // newTitle its value, so ("links", 0, "href", "/b") sets href to "/b".
        String js = "javascript:(function() { var nodeTemp = document.getElementsByClassName('" + clsName + "')[" + index + "].getElementsByTagName('a')[0];nodeTemp.setAttribute (\"" + title + "\",\"" + newTitle + "\");})()";

        return js;
    }

    /**
     * The class name "banquan" is fixed here; only its first match is hidden.
     */
    public static String hideBanQuanNodeByJs() {
        String js = "javascript:(function() { var banquan = document.querySelector('.banquan');banquan.style.display=\"none\";})()";
        return js;
    }

    /**
     * This has the same effect as getReplaceTitleByClassName("logol", title).
     */
    public static String replaceTitleByJS(String title) {
        String js = "javascript:(function() { var titel = document.querySelector('.logol');titel.innerText ='" + title + "';})()";
        return js;
    }

    //替换页面里的元素内内容 js代码
    public static String getReplaceBodyText(String title, String newTitle) {

        // title becomes a regular expression with flags g and m, so every match in the body's HTML
        // is replaced, markup included, and regex metacharacters in title keep their meaning.
        String js = "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"" + title + "\",\"gm\"),\"" + newTitle + "\");})()";

        return js;
    }
}

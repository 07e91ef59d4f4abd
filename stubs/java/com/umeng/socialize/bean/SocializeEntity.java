// Stand-in for the Umeng social SDK: what a post carried; nothing is sent.
package com.umeng.socialize.bean;

public class SocializeEntity {
    public String shareContent;
}

<?xml version="1.0" encoding="UTF-8"?>
<window xmlns:xui="http://www.callavel.com/xui" xmlns:xu="http://www.xmldb.org/xupdate"
        extends="$UI/base.w" class="order" title="Order">
  <button xui:update-mode="insert" xui:parent="toolbar" xui:before="close" id="print" label="Print"/>
  <button xui:update-mode="merge" id="save" label="Save order"/>
  <view xui:update-mode="merge-and-replace" id="main">
    <grid id="orders"/>
  </view>
  <status xui:update-mode="delete" id="status"/>
  <xu:modifications>
    <xu:append select="//toolbar">
      <xu:element name="button">
        <xu:attribute name="id">help</xu:attribute>
      </xu:element>
    </xu:append>
  </xu:modifications>
</window>

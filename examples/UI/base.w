<?xml version="1.0" encoding="UTF-8"?>
<window xmlns:xui="http://www.callavel.com/xui" class="base" title="Base">
  <toolbar id="toolbar">
    <button id="save" label="Save"/>
    <button id="close" label="Close"/>
  </toolbar>
  <view id="main">
    <label id="hint">Base content</label>
  </view>
  <status id="status"/>
</window>

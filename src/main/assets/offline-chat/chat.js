// The offline chat page: shows the cached chats and orders that OfflineChatView hands it, and
// sends its commands to the view as navigations to /action?cmd=..., one at a time.
(function () {
  'use strict';

  // These leave the page, so the view sends no ack for them.
  var UNACKED = ['close', 'retry', 'menu'];
  var queue = [];
  var waiting = false;
  var snapshot = { section: 'messages', chats: [], orders: [], savedAt: 0, ordersSavedAt: 0 };
  var chat = null;
  var messages = [];
  var edited = {};
  var draftTimer = null;
  var hint = $('draft-status').textContent;

  function $(id) { return document.getElementById(id); }

  function element(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text) node.textContent = text;
    return node;
  }

  function send(cmd, params) {
    var query = 'cmd=' + encodeURIComponent(cmd);
    Object.keys(params || {}).forEach(function (key) {
      query += '&' + key + '=' + encodeURIComponent(params[key]);
    });
    queue.push({ query: query, acked: UNACKED.indexOf(cmd) < 0 });
    pump();
  }

  function pump() {
    if (waiting || !queue.length) return;
    var next = queue.shift();
    waiting = next.acked;
    window.location.href = '/action?' + next.query;
    if (!waiting) pump();
  }

  function when(value) {
    if (!value) return '';
    return new Date(value).toLocaleString('ru-RU', { day: 'numeric', month: 'long', hour: '2-digit', minute: '2-digit' });
  }

  function flushDraft() {
    if (draftTimer === null) return;
    clearTimeout(draftTimer);
    draftTimer = null;
    if (chat) send('draft', { id: chat.id, text: edited[chat.id] });
  }

  function openChat(id) {
    flushDraft();
    send('chat', { id: id, offset: 0 });
  }

  function header() {
    var orders = snapshot.section === 'orders';
    $('back').hidden = !chat;
    $('title').textContent = chat ? chat.title : orders ? 'Заказы' : 'Сообщения';
    var savedAt = orders && !chat ? snapshot.ordersSavedAt : snapshot.savedAt;
    $('saved').textContent = savedAt ? 'Сохранено ' + when(savedAt) : '';
  }

  function empty(list, title, text) {
    var note = element('div', 'empty', text);
    note.insertBefore(element('strong', '', title), note.firstChild);
    list.appendChild(note);
  }

  function renderList(notice) {
    chat = null;
    header();
    $('chat').hidden = true;
    var list = $('list');
    list.hidden = false;
    list.textContent = '';
    if (notice) empty(list, notice, '');
    if (snapshot.section === 'orders') {
      snapshot.orders.forEach(function (order) {
        var row = element(order.conversationId ? 'button' : 'div', order.conversationId ? 'row' : 'row static');
        var top = element('span', 'top');
        top.appendChild(element('span', 'name', order.title || (order.number ? 'Заказ №' + order.number : 'Заказ')));
        if (order.status) top.appendChild(element('span', 'detail', order.status));
        row.appendChild(top);
        var details = [[order.date, order.time].filter(Boolean).join(' '), order.address,
          typeof order.amount === 'number' ? order.amount.toLocaleString('ru-RU') + ' ₽' : ''];
        details.filter(Boolean).forEach(function (text) { row.appendChild(element('span', 'detail', text)); });
        if (order.conversationId) row.addEventListener('click', function () { openChat(order.conversationId); });
        list.appendChild(row);
      });
      if (!snapshot.orders.length) {
        empty(list, 'Сохранённых заказов нет', 'Заказы появятся здесь, когда вы откроете их в приложении при подключении к сети.');
      }
      return;
    }
    snapshot.chats.forEach(function (item) {
      var row = element('button', 'row');
      var top = element('span', 'top');
      top.appendChild(element('span', 'name', item.title));
      if (item.unreadCount > 0) top.appendChild(element('span', 'badge', String(item.unreadCount)));
      row.appendChild(top);
      if (item.lastMessage) row.appendChild(element('span', 'detail', item.lastMessage));
      row.addEventListener('click', function () { openChat(item.id); });
      list.appendChild(row);
    });
    if (!snapshot.chats.length) {
      empty(list, 'Сохранённых переписок нет', 'Переписки появятся здесь, когда вы откроете их в приложении при подключении к сети.');
    }
  }

  function renderChat() {
    header();
    $('list').hidden = true;
    $('chat').hidden = false;
    var box = $('messages');
    var older = $('older');
    box.textContent = '';
    older.hidden = !chat.hasMore;
    box.appendChild(older);
    messages.forEach(function (message) {
      var bubble = element('div', message.sentByMe ? 'message mine' : 'message', message.text);
      var meta = [message.sentByMe ? 'Вы' : message.senderName, when(message.sentAt)].filter(Boolean).join(' · ');
      bubble.appendChild(element('span', 'meta', meta));
      box.appendChild(bubble);
    });
  }

  function receive(message) {
    if (message.kind === 'ack') {
      waiting = false;
      pump();
    } else if (message.kind === 'index') {
      snapshot = message.snapshot;
      snapshot.chats = snapshot.chats || [];
      snapshot.orders = snapshot.orders || [];
      renderList();
    } else if (message.kind === 'chat') {
      var first = message.offset === 0;
      // An older page is for the chat still shown; after Назад or another chat it is dropped.
      if (!first && !(chat && chat.id === message.chat.id)) return;
      messages = first ? message.messages : message.messages.concat(messages);
      chat = message.chat;
      chat.hasMore = message.hasMore;
      renderChat();
      if (first) {
        $('draft').value = chat.id in edited ? edited[chat.id] : chat.draftText || '';
        $('draft-status').textContent = hint;
        $('messages').scrollTop = $('messages').scrollHeight;
      }
    } else if (message.kind === 'missing-chat') {
      renderList('Эта переписка не сохранена на телефоне');
    } else if (message.kind === 'draft-status') {
      $('draft-status').textContent = message.saved ? 'Черновик сохранён' : 'Не удалось сохранить черновик';
    } else if (message.kind === 'clear') {
      snapshot = { section: snapshot.section, chats: [], orders: [], savedAt: 0, ordersSavedAt: 0 };
      messages = [];
      edited = {};
      clearTimeout(draftTimer);
      draftTimer = null;
      renderList();
    }
  }

  function back() {
    if (chat) {
      flushDraft();
      send('inbox');
      renderList();
    } else {
      send('close');
    }
  }

  $('back').addEventListener('click', back);
  $('retry').addEventListener('click', function () { flushDraft(); send('retry'); });
  $('menu').addEventListener('click', function () { flushDraft(); send('menu'); });
  $('older').addEventListener('click', function () {
    $('older').hidden = true;
    send('chat', { id: chat.id, offset: messages.length });
  });
  $('draft').addEventListener('input', function () {
    edited[chat.id] = $('draft').value;
    $('draft-status').textContent = '';
    clearTimeout(draftTimer);
    draftTimer = setTimeout(flushDraft, 600);
  });

  window.OfflineChat = {
    receive: receive,
    back: back,
    drafts: function () { return Object.assign({}, edited); }
  };
  renderList();
  send('ready');
}());
